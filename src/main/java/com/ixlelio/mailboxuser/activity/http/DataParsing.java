/*
 * Turns the server's XML replies into app beans and loads mail images. Each parse method feeds its
 * string to one shared XmlPullParser and remembers the name of the latest start tag. On each text
 * event it stores the text in the field that matches that name, and start tags such as Result,
 * Action, Account or Store create the bean that later text fills. The parser and stream are
 * instance fields reused across calls, so the parse methods are synchronized and each call resets
 * the parser with setInput. Some methods also write static fields in MailBoxUserUtil, and
 * parsingMailBoxList reads the session cookie held by HttpCommunicateClient. The two image getters
 * post a request through that client and hand the reply to parsingImageData.
 */
package com.ixlelio.mailboxuser.activity.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.ixlelio.mailboxuser.activity.bean.CurrentUsageReport;
import com.ixlelio.mailboxuser.activity.bean.GeneralResult;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.bean.MailInfoAccount;
import com.ixlelio.mailboxuser.activity.bean.MailboxResult;
import com.ixlelio.mailboxuser.activity.bean.ServiceConfig;
import com.ixlelio.mailboxuser.activity.bean.UserAddress;
import com.ixlelio.mailboxuser.activity.util.AES256Encryption;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;
import com.ixlelio.mailboxuser.activity.util.MD5;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析请求结果
 */
public class DataParsing {

	// XML解析器生产工厂
	private XmlPullParserFactory pullParserFactory;
	/**
	 * Shared by every parse method; each call resets it with setInput, which is why those methods
	 * are synchronized on this instance.
	 */
	private XmlPullParser pullParser;
	private InputStream inputStream;
	private static DataParsing instance;
	


	/**
	 * If the factory cannot be created, the error is only printed and pullParser stays null, so
	 * every later parse call fails at setInput.
	 */
	public DataParsing() {
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParser = pullParserFactory.newPullParser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 单例模式取得实例
	 */
	public static DataParsing getInstance() {
		// Created on first use and reused afterwards, so all callers share one parser.
		if (instance == null) {
			instance = new DataParsing();
		}
		return instance;
	}
	
	/**
	 * Returns null for a null string or when no Result start tag appears. Text under Status,
	 * Message, RequestTime, CheckNewBox or Tier needs a Result start tag earlier in the document,
	 * since the setters are called on generalResult. A RequestTime that does not match the input
	 * pattern throws ParseException.
	 */
	public synchronized GeneralResult parsingXMLData(String xmlParam) throws XmlPullParserException, IOException, ParseException {
		GeneralResult generalResult=null;
		if(xmlParam==null)
		return null;
        inputStream = new ByteArrayInputStream(xmlParam.getBytes());
        pullParser.setInput(inputStream, "utf-8");
        int type = pullParser.getEventType();
        String tag="";
        while(type!= XmlPullParser.END_DOCUMENT)
        {
        	// RequestTime text is parsed with the first pattern and printed with the second, so
        	// the fractional second is dropped and the order becomes month-day-year.
        	String defoutFormat = "yyyy-MM-dd HH:mm:ss.S";
     	    SimpleDateFormat defSdf = new SimpleDateFormat(defoutFormat);
     	    String outFormat = "MM-dd-yyyy HH:mm:ss";
     	    SimpleDateFormat sdf = new SimpleDateFormat(outFormat);
        	switch (type)
        	{
	            case XmlPullParser.START_TAG:
	               tag=pullParser.getName();
	               if("Result".equals(tag)){//解析 Result 标签
	            	  generalResult =new  GeneralResult();
	               }
	               break;
	               
	            case XmlPullParser.END_TAG:
	               break;
	               
	            case XmlPullParser.TEXT:
	            	if("Status".equals(tag)){//解析 Status 标签
		            	 generalResult.setStatus(pullParser.getText()); 
		   	   	       }
		   	   	       else if("Message".equals(tag)){//解析 Message 标签
		   	   	    	 generalResult.setMessage(pullParser.getText());
			            }
			   	        else if("RequestTime".equals(tag)){//解析 RequestTime 标签
			   	        	Date newDate=defSdf.parse(pullParser.getText());
			   	        	generalResult.setRequestTime(sdf.format(newDate));
				   		}
			   	        else if("CheckNewBox".equals(tag)){//解析 CheckNewBox 标签
			   	        	generalResult.setCheckNewBoxFlag(pullParser.getText());
				   		}
			   	        else if("Mistiming".equals(tag)){//解析 Mistiming 标签
			   	        	// Mistiming and ExpireTime go to static fields of MailBoxUserUtil
			   	        	// rather than to the result, so they are set even without a Result
			   	        	// tag. A non-numeric value throws NumberFormatException, which is not
			   	        	// caught here.
			   	        	MailBoxUserUtil.mMistiming=Integer.parseInt(pullParser.getText());
				   		}
			   	        else if("ExpireTime".equals(tag)){//解析 ExpireTime 标签
			   	        	MailBoxUserUtil.expiretime=Integer.parseInt(pullParser.getText());
				   		}else if("Tier".equals(tag)){//解析 Tier 标签
			   	        	generalResult.setTier(pullParser.getText());
				   		}
	               break;
        	}
        	type=pullParser.next();
        }
        
		return generalResult;
	}
	
	/**
	 * 邮箱数量同步数据解析
	 */
	public synchronized MailboxResult parsingMailBoxData(String xmlParam) throws XmlPullParserException, IOException, ParseException {
		
		// Same tag-driven loop as parsingXMLData but keeps only ActionId and RequestTime; null
		// input or a reply without a Result tag gives null.
		MailboxResult mailboxResult=null;
		if(xmlParam==null)
			return null;
        inputStream = new ByteArrayInputStream(xmlParam.getBytes());
        pullParser.setInput(inputStream, "utf-8");
        int type = pullParser.getEventType();
        String tag="";
        while(type!= XmlPullParser.END_DOCUMENT)
        {
        	String defoutFormat = "yyyy-MM-dd HH:mm:ss.S";
     	    SimpleDateFormat defSdf = new SimpleDateFormat(defoutFormat);
     	    String outFormat = "MM-dd-yyyy HH:mm:ss";
     	    SimpleDateFormat sdf = new SimpleDateFormat(outFormat);
        	switch (type)
        	{
	            case XmlPullParser.START_TAG:
	               tag=pullParser.getName();
	               if("Result".equals(tag)){//解析 Result 标签
	            	  mailboxResult =new MailboxResult();
	               }
	               break;
	               
	            case XmlPullParser.END_TAG:
	               break;
	               
	            case XmlPullParser.TEXT:
	            	
	            	if("ActionId".equals(tag)){//解析 ActionId 标签
	            		mailboxResult.setActionId(pullParser.getText());
		   	   	    }
		   	   	    else if("RequestTime".equals(tag)){//解析 RequestTime 标签
		   	   	    	Date newDate=defSdf.parse(pullParser.getText());
		   	   	    	mailboxResult.setRequestTime(sdf.format(newDate));
			       	}
	               break;
        	}
        	type=pullParser.next();
        }
        
		return mailboxResult;
	}
	
	
	/**
	 * 邮件数据同步数据解析
	 */
	public synchronized MailInfoAccount parsingMailBoxList(String xmlparam,String userId) throws XmlPullParserException
	{
		// There is no null check, so a null string throws before parsing starts. An
		// XmlPullParserException from setInput reaches the caller, while errors inside the loop
		// are caught below.
		inputStream = new ByteArrayInputStream(xmlparam.getBytes());
		pullParser.setInput(inputStream, "utf-8");
		int type = pullParser.getEventType();
		// The userId argument is replaced by the userid value of the client's cookie, so every
		// MailInfo and UserAddress carries the session's user.
		userId=HttpCummunicateUtil.getCookieElement(HttpCommunicateClient.getInstance().getCookieStr(), "userid=");//从cookie中获取userId
		MailInfoAccount mailInfoAccount=new MailInfoAccount();//mailInfoAccount容器，包含List<MailInfo>,UserAddress两部分 MailInfoList表示信件信息列表；UserAddress表示用户地址信息
		List<MailInfo> MailInfoList=new ArrayList<MailInfo>();//MailInfoList容器
		MailInfo mailInfo=null;
		UserAddress address=null;
		String tag="";
		while (type != XmlPullParser.END_DOCUMENT) 
		{
			String defoutFormat = "yyyy-MM-dd HH:mm:ss.S";
     	    SimpleDateFormat defSdf = new SimpleDateFormat(defoutFormat);
     	    String outFormat = "MM-dd-yyyy HH:mm:ss";
     	    SimpleDateFormat sdf = new SimpleDateFormat(outFormat);
			try
			 {
				switch (type) 
				{
					case XmlPullParser.START_TAG: 
					tag=pullParser.getName();
					  // Each Action start begins a new MailInfo, which the matching Action end
					  // appends to the list. An Account start replaces address, so only the last
					  // Account is returned.
					  if("Action".equals(tag)){//解析 Action 标签
		            	   mailInfo=new MailInfo();
		            	   mailInfo.setUserId(userId);//设置userId
		               }else if("Account".equals(tag)){//解析 Account 标签
		            	   address=new UserAddress();
		            	   address.setUserId(userId);//设置userId
		               }
					break;
					case XmlPullParser.END_TAG:
						 if("Action".equals(pullParser.getName())){//解析 Action 标签
							 MailInfoList.add(mailInfo);//一次信件元素解析结束，加到容器MailInfoList
		            	 }
					break;
					case XmlPullParser.TEXT: 
						 // Mail fields need an Action start, and address fields an Account start,
						 // earlier in the document. Otherwise the setter is called on a null bean,
						 // and the catch below stops parsing.
						 if("BoxNumber".equals(tag)){//解析 BoxNumber 标签
							 mailInfo.setBoxNumber(pullParser.getText()); 
		   	   	         }
		   	   	         else if("AccountId".equals(tag)){//解析 AccountId 标签
		   	   	        	mailInfo.setAccountId(pullParser.getText());
			            }
			   	         else if("PictureId".equals(tag)){//解析 PictureId 标签
			   	        	mailInfo.setPictureId(pullParser.getText());
				   	   	 }
			   	         else if("ActionName".equals(tag)){//解析 ActionName 标签
			   	        	mailInfo.setActionName(pullParser.getText());
			   	   	     }
			   	         else if("RequestTime".equals(tag)){//解析 RequestTime 标签
			   	        	 Date newDate=defSdf.parse(pullParser.getText());
			     	    	mailInfo.setRequestTime(sdf.format(newDate));
				       	}
			   	         else if("ResponseTime".equals(tag)){//解析 ResponseTime 标签
			   	        	 Date newDate=defSdf.parse(pullParser.getText());
				     	    mailInfo.setResponseTime(sdf.format(newDate));
					   	}
			   	         else if("IsDone".equals(tag)){//解析 IsDone 标签
			   	        	// IsDone must be an integer string; anything else throws
			   	        	// NumberFormatException, which the catch turns into an early stop.
			   	        	if(pullParser.getText()!=null)
			   	        	mailInfo.setIsDone(Integer.valueOf(pullParser.getText()));
				   	   	}
			   	         else if("EnvelopeId".equals(tag)){//解析 EnvelopeId 标签
			   	        	mailInfo.setEnvelopeId(pullParser.getText());
				   	   	 }
			   	         else if("IsRead".equals(tag)){//解析 IsRead 标签
			   	        	mailInfo.setIsRead(pullParser.getText());
				   	   	 }
			   	         else if("Id".equals(tag)){//解析 Id 标签
			   	        	mailInfo.setId(pullParser.getText());
				   	   	 }
			   	         else if("CreateTime".equals(tag)){//解析 CreateTime 标签
			   	        	 Date newDate=defSdf.parse(pullParser.getText());
			     	    	mailInfo.setCreateTime(sdf.format(newDate));
				   	   	 }
			   	         else if("City".equals(tag)){//解析 City 标签
			   	        	address.setCity(pullParser.getText());
				   	   	 }
			   	         else if("ZipCode".equals(tag)){//解析 ZipCode 标签
			   	        	 address.setNickName("home");
			   	        	address.setZipCode(pullParser.getText());
				   	   	 }
			   	         else if("Street1".equals(tag)){//解析 Street1 标签
			   	        	address.setStreet1(pullParser.getText());
				   	   	 }
			   	         else if("Street2".equals(tag)){//解析 Street2 标签
			   	        	address.setStreet2(pullParser.getText());
					   	 }
			   	         else if("State".equals(tag)){//解析 State 标签
			   	        	address.setState(pullParser.getText());
				   	   	 }
			   	         else if("Country".equals(tag)){//解析 Country 标签
			   	        	address.setCountry(pullParser.getText());
				   	   	 }
					 break;
				}
				type = pullParser.next();
			} catch (Exception e)
			{
				// Any failure, such as a bad date or number, prints the trace and leaves the loop,
				// so the caller gets the mails and address parsed up to that point.
				e.printStackTrace();
				break;
			} 
		}
		 mailInfoAccount.setMailInfoList(MailInfoList);
		 mailInfoAccount.setUserAddress(address);
		return mailInfoAccount;
	}

	/**
	 * 用户配置，服务配置 标签<ServiceConfig>
	 */
	public synchronized ServiceConfig parsingServiceCofig(String responsetResult) throws XmlPullParserException {
		
		// Returns null unless a Store tag appears. Null input throws at getBytes, and errors
		// inside the loop stop parsing with whatever was set.
		inputStream = new ByteArrayInputStream(responsetResult.getBytes());
		pullParser.setInput(inputStream, "utf-8");
		int type = pullParser.getEventType();
		ServiceConfig serviceConfig=null;
		String tag="";
		while (type != XmlPullParser.END_DOCUMENT) {
			try {
				switch (type) 
				{
				   case XmlPullParser.START_TAG: 
					tag=pullParser.getName();
				   	if("Store".equals(tag)){//解析 Store 标签
				   		serviceConfig=new ServiceConfig();
					 	}
					 break;
			
					case XmlPullParser.TEXT: 
						if("ServiceConfig".equals(tag))
						{//解析 ServiceConfig 标签
							String ServCofig=pullParser.getText();
							// The text must hold at least four comma-separated parts. For example
							// "1,0,1,1" sets scan "1", shred "0", forward "1" and deposit "1".
							// Extra parts are ignored, and fewer than four leave all four fields
							// unset.
							if(ServCofig!=null&&ServCofig.contains(","))
							{  
								String[] ServCofigs=ServCofig.split(",");
				   	  	   		if(ServCofigs.length>=4)
				   	  	   		{
				   	  	   			serviceConfig.setScanConfig(ServCofigs[0]);
				   	  	   			serviceConfig.setShredConfig(ServCofigs[1]);
				   	  	   			serviceConfig.setForwardCofig(ServCofigs[2]);
				   	  	   			serviceConfig.setDeppositCofig(ServCofigs[3]);
				   	  	   		}
							}
						}
						break;
				}
				type = pullParser.next();
			} catch (Exception e)
			{
				e.printStackTrace();
				break;
			} 
		}
		return serviceConfig;
	}
	
	/**
	 * 用量报表解析，每个 Action 标签为一个报表
	 */
	public synchronized List<CurrentUsageReport> parsingReport(String xmlParam,String xml) throws XmlPullParserException, IOException {
		
		// Each Action element yields one report, which is appended at its end tag. A failure
		// inside the loop stops it and returns the reports collected so far.
		inputStream = new ByteArrayInputStream(xmlParam.getBytes());
        pullParser.setInput(inputStream, "utf-8");
        int type = pullParser.getEventType();
        String tag="";
        List<CurrentUsageReport> reportList=new ArrayList<CurrentUsageReport>();//容器，用量报表列表
        CurrentUsageReport currentUsageReport=null;//单个用量报表
        while(type!= XmlPullParser.END_DOCUMENT)
        {
        	try
			 {
        	switch (type)
        	{
	            case XmlPullParser.START_TAG:
	               tag=pullParser.getName();
	               if("Action".equals(tag)){//解析 Action 标签
	            	   currentUsageReport =new  CurrentUsageReport();
	               }
	               break;
	               
	            case XmlPullParser.END_TAG:
	            	if("Action".equals(pullParser.getName())){//解析 Action 标签
	            		reportList.add(currentUsageReport);//一次Action元素解析结束，加到容器reportList
	            	 }
	               break;
	            case XmlPullParser.TEXT:
			   	   
	            	// EnvelopeNum fills the mail total and SendNum the forward total; the other
	            	// counts map by name.
	            	if("EnvelopeNum".equals(tag)){//解析 EnvelopeNum 标签
						 currentUsageReport.setMailTotalNum(pullParser.getText());
		   	   	         }
		   	   	         else if("ScanNum".equals(tag)){//解析 ScanNum 标签
		   	   	        	currentUsageReport.setScanTotalNum(pullParser.getText());
			            }
			   	         else if("DepositNum".equals(tag)){//解析 DepositNum 标签
			   	        	currentUsageReport.setDepositTotalNum(pullParser.getText());
				   	   	 }
			   	         else if("ShredNum".equals(tag)){//解析 ShredNum 标签
			   	        	currentUsageReport.setShredTotalNum(pullParser.getText());
			   	   	     }
			   	         else if("SendNum".equals(tag)){//解析 SendNum 标签
			   	        	currentUsageReport.setForwardTotalNum(pullParser.getText());
				      	 }
			   	         else if("TrashNum".equals(tag)){//解析 TrashNum 标签
			   	        	currentUsageReport.setTrashTotalNum(pullParser.getText());
				   	   	 }
			   	         else if("Plan".equals(tag)){//解析 Plan 标签
			   	        	currentUsageReport.setPlan(pullParser.getText());
				   	   	 }
			   	         else if("Rate".equals(tag)){//解析 Rate 标签
			   	        	currentUsageReport.setRate(pullParser.getText());
				   	   	 }
	               break;
        	}
        	 type=pullParser.next();
		} catch (Exception e)
		{
			e.printStackTrace();
			break;
		} 
        	
        }
		return reportList;
	}
	
	/**
	 * 解析 IsLogo 标签
	 */
	public synchronized String  parsingLogoData(String xmlParam) throws XmlPullParserException, IOException {
		
		// Returns the text of the last IsLogo text event, or null when the tag is absent. Parse
		// errors reach the caller.
		inputStream = new ByteArrayInputStream(xmlParam.getBytes());
        pullParser.setInput(inputStream, "utf-8");
        int type = pullParser.getEventType();
        String tag="";
        String logoData=null;
        while(type!= XmlPullParser.END_DOCUMENT)
        {
        	switch (type)
        	{
        	case XmlPullParser.START_TAG:
                tag=pullParser.getName();// 得到标签的名字
                break;
	            case XmlPullParser.TEXT:
	            	if("IsLogo".equals(tag)){ //解析IsLogo标签
	            		logoData=pullParser.getText();
	                }
	               break;
        	}
        	type=pullParser.next();
        }
		return logoData;
	}
		/**
		 * pictureId must have at least 18 characters, because its first 17 and its 18th are sent
		 * as separate arguments. A shorter id throws StringIndexOutOfBoundsException, which is not
		 * caught. Network or parse failures give null.
		 */
		public Bitmap getPictureImage(String accountId,String pictureId,String memory,Context mcontext){
			String xmlParam="";
			Bitmap bitmap=null;
			try {
				xmlParam=HttpCommunicateClient.getInstance().post(HttpCummunicateUtil.getImageFile(pictureId.substring(0, 17), accountId, pictureId.substring(17, 18)), new URI(HttpCummunicateUtil.GET_IMAGE),mcontext);
				bitmap=DataParsing.getInstance().parsingImageData(xmlParam,memory);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
	}
		public Bitmap getEnvelopeImage(MailInfo mailInfo,String memory,Context mcontext){
			String xmlParam="";
			Bitmap bitmap=null;
			try {
				// The first 17 characters of the envelope id fill both the first and second
				// arguments, with "0" as the third, where getPictureImage passes the account id
				// instead.
				xmlParam=HttpCommunicateClient.getInstance().post(HttpCummunicateUtil.getImageFile(mailInfo.getEnvelopeId().substring(0, 17), mailInfo.getEnvelopeId().substring(0, 17), "0"), new URI(HttpCummunicateUtil.GET_IMAGE),mcontext);
				bitmap=DataParsing.getInstance().parsingImageData(xmlParam,memory);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
	}
	
	public synchronized Bitmap parsingImageData(String xmlParam,String memory) throws XmlPullParserException, IOException {
		Bitmap bitmap=null;
		// Null input, a reply without Image text, a decode failure or empty bytes all give null.
		if(xmlParam==null)
		{
			return bitmap;
		}
		inputStream = new ByteArrayInputStream(xmlParam.getBytes());
        pullParser.setInput(inputStream, "utf-8");
        int type = pullParser.getEventType();
        String tag="";
        String password = "";
        String Image=null;
        byte[] ImageByte=null;
        while(type!= XmlPullParser.END_DOCUMENT)
        {
        	switch (type)
        	{
        	case XmlPullParser.START_TAG:
                tag=pullParser.getName();// 得到标签的名字
                break;
	            case XmlPullParser.TEXT:
	            	if("Status".equals(tag)){ //解析Status标签
	            		 // Status is written to a static field of MailBoxUserUtil as a side
	            		 // effect, whether or not an image follows.
	            		 MailBoxUserUtil.Status = pullParser.getText();
	                }
	               if ("Image".equals(tag)){//解析Image标签
	            	   Image = pullParser.getText();
				   	     }
	               break;
        	}
        	type=pullParser.next();
        }
        
        if(Image != null){
		try {  
			//对memory做MD5，得到解密密码
			MessageDigest mMessageDigest = MessageDigest.getInstance("MD5");
			// The MD5 hash of memory, as formatted by MD5.getHashString, becomes the AES password.
			// A null memory throws here and ends in a null bitmap.
			mMessageDigest.update(memory.getBytes());  
			password = MD5.getHashString(mMessageDigest);
			ImageByte = Base64.decode(Image, Base64.DEFAULT);
			// Decoded bytes whose text starts with the six characters AES256 are decrypted after
			// that prefix, and other bytes are used as they are. A decoded text shorter than six
			// characters makes substring throw, so such images also come back null.
			if(new String(ImageByte,"UTF-8").substring(0, 6).equals("AES256"))
				//解析AES256数据
				 ImageByte = AES256Encryption.decode(password,Arrays.copyOfRange(ImageByte,6,ImageByte.length));
		} catch (Exception e) {  
			e.printStackTrace();
			ImageByte = null;
		}
        // An empty result from decryption is treated the same as a failure.
        if(ImageByte == null||ImageByte.length==0){
			return bitmap;
        }
         bitmap = MailBoxUserUtil.decodeSampledBitmapFromResource(ImageByte, 480, 800);
        }
		return bitmap;
	}
	
}
