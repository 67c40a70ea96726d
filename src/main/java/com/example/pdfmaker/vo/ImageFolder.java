/*
 * Groups image files under a display name with a selection flag.
 */
package com.example.pdfmaker.vo;

import java.util.List;

public class ImageFolder {

	public String name;
	
	public List<ImageFile> imageFileList;
	
	public boolean isSelected;
}
