/*
 * Holds one request's JSON body and its files. The serialized lists bus, pages and datas each
 * start with one entry, and the helper fields point at those same objects, so addParam and
 * setPageNumber change what Gson writes. The files map is never serialized. CyberClient reads it
 * through hasFile and getFiles to build multipart parts.
 */
package com.zalratec.cybercafe;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestBean {
	@Expose
	private List<BusEntity> bus = new ArrayList<>();
	@Expose
	private List<PagesEntity> pages = new ArrayList<>();
	@Expose
	private List<Map<String,String>> datas = new ArrayList<>();
	
	/**
	 * Same object as pages.get(0) until setPages replaces the list. After that, the page setters
	 * edit an object that is no longer sent.
	 */
	private PagesEntity defaultPagesEntity;
	private BusEntity defaultBusEntity = new BusEntity();
	/**
	 * Same map as datas.get(0) until setDatas replaces the list. After that, param changes no
	 * longer reach the JSON.
	 */
	private Map<String, String> params;
	/**
	 * Created on the first addFile and null until then, which hasFile, clearParams and replaceFile
	 * all allow for.
	 */
	private Map<String,String> files;

	public boolean hasFile(){
		return files != null && !files.isEmpty();
	}

	public RequestBean() {
		// Every new bean starts with act and des both "search".
		defaultBusEntity.act = "search";
		defaultBusEntity.des = "search";
		bus.add(defaultBusEntity);

		defaultPagesEntity = new PagesEntity();
		defaultPagesEntity.pno = "1";
		defaultPagesEntity.psize = "10";
		defaultPagesEntity.tsize = "-1";
		pages.add(defaultPagesEntity);

		params = new HashMap<>();
		datas.add(params);
	}
	/**
	 * Replaces the contents rather than the map itself, so the reference shared with datas stays
	 * valid.
	 */
	public void setParams(Map<String,String> map){
		this.params.clear();
		this.params.putAll(map);
	}
	public void addParam(String key,String value){
		this.params.put(key,value);
	}
	public void addFile(String key,String filePath){
		if(files==null){
			files = new HashMap<>();
		}
		this.files.put(key,filePath);
	}
	public void clearParams(){
		this.params.clear();
		if(files!=null){
			this.files.clear();
		}
	}

	public void setPageNumber(int pno) {
		this.defaultPagesEntity.pno = String.valueOf(pno);
	}

	public void setPageSize(int psize) {
		this.defaultPagesEntity.psize = String.valueOf(psize);
	}

	public void setTableSize(int tsize) {
		this.defaultPagesEntity.tsize = String.valueOf(tsize);
	}
	/**
	 * 替换参数值
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean replaceParam(String key,String value){
		// Only updates an existing key. An absent key is not added, and false is returned.
		if(params.containsKey(key)){
			params.put(key,value);
			return true;
		}
		return false;
	}
	public boolean replaceFile(String key,String value){
		if(files!=null){
			if(files.containsKey(key)){
				files.put(key,value);
				return true;
			}
		}
		return false;
	}
	public Map<String,String> getParams(){
		return params;
	}
	public Map<String,String> getFiles(){
		return files;
	}
	public void setBus(List<BusEntity> bus) {
		this.bus = bus;
	}

	public void setPages(List<PagesEntity> pages) {
		this.pages = pages;
	}

	public void setDatas(List<Map<String, String>> datas) {
		this.datas = datas;
	}

	public List<BusEntity> getBus() {
		return bus;
	}

	public List<PagesEntity> getPages() {
		return pages;
	}

	public List<Map<String, String>> getDatas() {
		return datas;
	}

	public static class BusEntity {
		@Expose
		private String act;
		@Expose
		private String des;

		public void setAct(String act) {
			this.act = act;
		}

		public void setDes(String des) {
			this.des = des;
		}

		public String getAct() {
			return act;
		}

		public String getDes() {
			return des;
		}
	}

	public static class PagesEntity {
		/**
		 * pno : 1
		 * psize : 10
		 * tsize : -1
		 */
		@Expose
		private String pno;
		@Expose
		private String psize;
		@Expose
		private String tsize;

		public void setPno(String pno) {
			this.pno = pno;
		}

		public void setPsize(String psize) {
			this.psize = psize;
		}

		public void setTsize(String tsize) {
			this.tsize = tsize;
		}

		public String getPno() {
			return pno;
		}

		public String getPsize() {
			return psize;
		}

		public String getTsize() {
			return tsize;
		}
	}
}
