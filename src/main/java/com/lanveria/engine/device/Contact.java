package com.lanveria.engine.device;

/**
 * 通讯录联系者数据类。
 */
public class Contact {
	/** ID */
	public String id;
	/** 姓名 */
	public String name;
	/** 时间戳 */
	public double timestamp;
	/** 手机号 */
	public String mobileNumber;
	/** 家庭号 */
	public String homeNumber;
	/** 工作号 */
	public String workNumber;
	/** 其他号 */
	public String otherNumber;
}
