/*
 * Holds string-valued status for three stages named oc, ow and or, each with a time, a success
 * flag and an error text. It also carries an opendoorid, a retry count, an atime, a free comment
 * and a numeric id. A new instance starts in a neutral state, and toString flattens the fields
 * into one semicolon-separated line.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

/**
 * 存储 读写结果
 * 
 */
public class Comment {
	private long id;
	/** 开门id */
	private String opendoorid;
	/** 重试次数 */
	private String retrynum;
	/** 系统当前时间 */
	private String atime;
	/** oc 连接时间 */
	private String octime;
	/** oc 成功或者失败标志 */
	private String ocsucc;
	/** oc 失败 原因 */
	private String ocerr;
	/** ow 写 时间 */
	private String owtime;
	/** ow 写 成功或者失败标志 */
	private String owsucc;
	/** ow 失败 原因 */
	private String owerr;
	/** or 读 时间 */
	private String ortime;
	/** or 成功或者失败标志 */
	private String orsucc;
	/** or 失败 原因 */
	private String orerr;
	/** 注释 */
	@SuppressWarnings("unused")
	private String comment;
	/**
	 * Set from System.nanoTime() at construction and never changed, so it can order Comments made
	 * in one process but is not a wall-clock time; toString leaves it out.
	 */
	private long createtime;

	public long getCreatetime() {
		return createtime;
	}

	public String getAtime() {
		return atime;
	}

	public void setAtime(String atime) {
		this.atime = atime;
	}

	/**
	 * Each success flag, time, opendoorid and retry count starts as the text "0", and each error
	 * text and the comment starts as "", so getters return non-null until a setter is given null.
	 */
	public Comment() {
		comment = "";
		ocerr = "";
		ocsucc = "0";
		octime = String.valueOf(0);
		opendoorid = String.valueOf(0);
		orerr = "";
		orsucc = "0";
		ortime = String.valueOf(0);
		owerr = "";
		owsucc = "0";
		owtime = String.valueOf(0);
		retrynum = String.valueOf(0);
		atime = String.valueOf(0);
		createtime=System.nanoTime();
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getOpendoorid() {
		return opendoorid;
	}

	public void setOpendoorid(String opendoorid) {
		this.opendoorid = opendoorid;
	}

	public String getRetrynum() {
		return retrynum;
	}

	public void setRetrynum(String retrynum) {
		this.retrynum = retrynum;
	}


	public String getOctime() {
		return octime;
	}

	public void setOctime(String octime) {
		this.octime = octime;
	}

	public String getOcsucc() {
		return ocsucc;
	}

	public void setOcsucc(String ocsucc) {
		this.ocsucc = ocsucc;
	}

	public String getOcerr() {
		return ocerr;
	}

	public void setOcerr(String ocerr) {
		this.ocerr = ocerr;
	}

	public String getOwtime() {
		return owtime;
	}

	public void setOwtime(String owtime) {
		this.owtime = owtime;
	}

	public String getOwsucc() {
		return owsucc;
	}

	public void setOwsucc(String owsucc) {
		this.owsucc = owsucc;
	}

	public String getOwerr() {
		return owerr;
	}

	public void setOwerr(String owerr) {
		this.owerr = owerr;
	}

	public String getOrtime() {
		return ortime;
	}

	public void setOrtime(String ortime) {
		this.ortime = ortime;
	}

	public String getOrsucc() {
		return orsucc;
	}

	public void setOrsucc(String orsucc) {
		this.orsucc = orsucc;
	}

	public String getOrerr() {
		return orerr;
	}

	public void setOrerr(String orerr) {
		this.orerr = orerr;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Order is id, comment, ocerr, ocsucc, octime, opendoorid, orerr, orsucc, ortime, owerr,
		// owsucc, owtime, retrynum, atime, each followed by ';' including the last; a fresh
		// Comment gives 0;;;0;0;0;;0;0;;0;0;0;0;
		sb.append(this.id).append(";").
		append(this.comment).append(";").
		append(this.ocerr).append(";").
		append(this.ocsucc).append(";").
		append(this.octime).append(";").
		append(this.opendoorid).append(";").
		append(this.orerr).append(";").
		append(this.orsucc).append(";").
		append(this.ortime).append(";").
		append(this.owerr).append(";").
		append(this.owsucc).append(";").
		append(this.owtime).append(";").
		
		append(this.retrynum).append(";").
		append(this.atime).append(";");

		return sb.toString();
	}


}
