/*
 * Unchecked base exception whose message is either given directly or resolved by
 * Utils.obtainMessage from a message id and parameters in the core message bundle. The id,
 * parameters and language are also kept in fields that accessors can read and replace.
 */
package com.ibm.mfp.push.server.exceptions;

import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.logger.BaseLogger;

import java.util.Locale;

public class PushWorksException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static bundle path, read once when the class loads and shared by every instance.
	 */
	private static String rbFileName = BaseLogger.MessagesBundles.CORE.getPathToFile();
	/**
	 * Filled only through setRESTResponseMessage; no constructor sets it.
	 */
	private String restResponsemessage;
	private String messageId;
    private Object[] messageParams;
    private String acceptLanguage;
	
	public PushWorksException(Exception ex){
		super(ex);
	}
	
	public PushWorksException(String message){
		super(message);
	}
	
	public PushWorksException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Resolves the text against the JVM default locale and records acceptLanguage as null.
	 */
	public PushWorksException(java.lang.String messageId, Object[] messageParams) {
        super(Utils.obtainMessage(rbFileName, messageId, messageParams, Locale.getDefault()));
        this.messageId = messageId;
        this.messageParams = messageParams;
        this.acceptLanguage = null;
    }
	
	/**
	 * Resolves the text using the given language string instead of the default locale.
	 */
	public PushWorksException(java.lang.String messageId, Object[] messageParams, String acceptLanguage) {
        super(Utils.obtainMessage(rbFileName, messageId, messageParams, acceptLanguage));
        this.messageId = messageId;
        this.messageParams = messageParams;
        this.acceptLanguage = acceptLanguage;
    }

	public Object[] getMessageParams() {
		return messageParams;
	}

	/**
	 * Changing the id or parameters afterwards does not alter getMessage, whose text was fixed at
	 * construction.
	 */
	public void setMessageParams(Object[] messageParams) {
		this.messageParams = messageParams;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	public String getRESTResponseMessage() {
		return restResponsemessage;
	}

	public void setRESTResponseMessage(String restResponsemessage) {
		this.restResponsemessage = restResponsemessage;
	}
}
