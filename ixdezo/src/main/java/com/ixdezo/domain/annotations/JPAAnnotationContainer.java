/*
 * JPA annotation container: its model name is "JPA", its default accessor style is PROPERTY, and
 * it lists the CascadeType constant names.
 */
package com.ixdezo.domain.annotations;

import java.util.Arrays;

import javax.persistence.CascadeType;

/**
 * Contains JPA annotation components
 */
public class JPAAnnotationContainer extends AnnotationContainer {

	public JPAAnnotationContainer() {
		setDefaultAccessorStyle(AnnotationContainer.AccessorStyle.PROPERTY);
	}
	
	public String[] getCascadeTypes() {
		// getNames trims the brackets from Arrays.toString and splits on ", ", which gives one
		// name per constant.
		return getNames(CascadeType.class);
	}
	
	void getEntityAnnotations() {
		
	}
	
	void getFieldAnnoations() {
		
	}
	
	@Override
	public String getAnnotationModelName() {
		return "JPA";
	}

	@Override
	public void verify() throws Exception {
		
	}
	
    public static void main(String... args) {
    	JPAAnnotationContainer jpa = new JPAAnnotationContainer();
    	Arrays.stream(jpa.getCascadeTypes()).forEach(line -> System.out.println(line));
    }
}
