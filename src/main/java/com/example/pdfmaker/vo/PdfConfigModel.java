/*
 * Keeps the PDF export settings as a single serialized object in a fixed file in the app cache
 * directory. readPdfSettingConfig returns the stored object or an A4 default, and
 * savePdfSettingConfig replaces it.
 */
package com.example.pdfmaker.vo;

import com.example.pdfmaker.PdfApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PdfConfigModel implements Serializable{
	public int number;
	// 纸张尺寸
	public String pageSize;
	public int margin;
	// 水平还是垂直
	public int direction;
	// 图片质量
	public int quality;
	
	/**
	 * With one fixed name there is a single settings record; the system may remove files in the
	 * cache directory, after which the default applies.
	 */
	final static String PDF_SET_CONFIG = "pdfset.config";
	
	public static PdfConfigModel readPdfSettingConfig(){
		FileInputStream fis = null;
		PdfConfigModel pdfSettingConfig = null;
		ObjectInputStream ois = null;
		String filePath = PdfApplication.getContext().getCacheDir().getAbsolutePath()+File.separator + PdfConfigModel.PDF_SET_CONFIG;
		try {
			fis = new FileInputStream(filePath);
			ois = new ObjectInputStream(fis);
			pdfSettingConfig = (PdfConfigModel) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Any read failure, such as a missing file, a changed class layout or corrupt data, yields
		// a new model with pageSize "A4" and every int setting 0.
		if (pdfSettingConfig == null) {
			pdfSettingConfig = new PdfConfigModel();
			pdfSettingConfig.pageSize = "A4";
		}
		
		return pdfSettingConfig;
	}
	
	public static void savePdfSettingConfig(PdfConfigModel pdfSettingConfig){
		String filePath = PdfApplication.getContext().getCacheDir().getAbsolutePath()+File.separator + PdfConfigModel.PDF_SET_CONFIG;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// FileOutputStream truncates the existing file, and failures are only printed, so the
			// caller cannot tell whether the save worked.
			fos = new FileOutputStream(filePath);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(pdfSettingConfig);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) oos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
