/*
 * XStream converter that stores an SWT Image as the resource path it was registered under. Reading
 * loads the image from that path through SWTResourceManager and registers it again, so the same
 * image can be written back later.
 */
package com.ixdezo.persistence;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConvImage implements Converter {
	/**
	 * Static concurrent map shared by all converter instances and keyed by Image instance; only
	 * images registered here can be written with a path.
	 */
	private static Map<Image,String> pathMap=new ConcurrentHashMap<>();

	public static void registerImagePath(Image img,String path) {
		pathMap.put(img, path);
	}
	
	@Override public boolean canConvert(Class clz) {
		return clz.equals(Image.class);
	}

	@Override public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext ctx) {
		Image image = (Image) obj;
		// An image that was never registered yields null here, which is passed to setValue as is.
		writer.setValue(pathMap.get(image));
	}

	@Override public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext ctx) {
		String path=reader.getValue();
		Image image = SWTResourceManager.getImage(ConvImage.class,path);
		// A null image is not registered because ConcurrentHashMap does not accept null keys.
		if (image != null) registerImagePath(image, path);
		return image;
	}

}
