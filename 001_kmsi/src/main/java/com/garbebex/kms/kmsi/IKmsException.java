/*
 * Checked exception for key service failures; its message holds the error text.
 */
package com.garbebex.kms.kmsi;

/**
 * 密钥服务异常类，如网络异常，密钥服务错误。
 */
public class IKmsException extends Exception{

	private static final long serialVersionUID = 1L;

	public IKmsException(){
		super();
	}
	
	public IKmsException(String message){
		super(message);
	}
}
