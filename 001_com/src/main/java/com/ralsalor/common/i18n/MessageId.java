package com.ralsalor.common.i18n;

import java.beans.ConstructorProperties;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * A bean that is used to get between the translated String and its message id
 *
 */
public class MessageId {

	private final String id;

	@ConstructorProperties("id")
	public MessageId(String id) {
		super();
		this.id = id;
	}

    // only the id is kept, the other arguments are ignored
    public MessageId(ClassLoader loader, String resourceBundleName, String id, String translation){
        this(id);       
    }

	public String getId(){
		return id;
	}

	public String getString(ResourceBundle bundle) throws MissingResourceException{
		// Throws MissingResourceException when the id is not a key in the bundle.
		return bundle.getString(id);
	}

	public String getString(Locale locale, String resourceBundleName, ClassLoader loader) throws MissingResourceException{
		// The bundle itself is looked up here, so a missing bundle also ends in
		// MissingResourceException.
		return getString(ResourceBundle.getBundle(resourceBundleName, locale, loader));
	}
	
}
