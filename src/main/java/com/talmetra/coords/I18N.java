/*
 * Each enum constant acts as a message key. It looks its own name up in a resource bundle and
 * falls back to the I18Ncaf flagged form of the name when the key or the bundle is missing.
 */
package com.talmetra.coords;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N
{
	SET_NEW_SCENE_COORDINATE_SYSTEM_DATA_WILL_NOT_BE_REPROJECTED, 
	CHOOSE_, 
	SELECT_COORDINATE_SYSTEM, 
	LOAD_COORDINATE_SYSTEM_FROM_FILE, CHOOSE_COORDINATE_SYSTEM, COORDIANTE_SYSTEM, COULD_NOT_READ_PROJECTION_INFORMATION_FROM_file_getName_t_getMessage;

	
	/**
	 * Loaded once when the enum initialises. It is null if loading failed, and value() checks for
	 * that.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();
	
	static ResourceBundle getBundle()
	{
		try
		{
			return ResourceBundle.getBundle("I18N",Locale.getDefault(),
					new ResourceBundle.Control() {
				  // Prefixes the standard locale-suffixed name, so bundles are sought under
				  // /OSGI-INF/l10n/.
				  public String toBundleName(String baseName, Locale locale)
					{
						String bundleName = super.toBundleName(baseName, locale);
						return "/OSGI-INF/l10n/"+bundleName;
					}
				  
			  });
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public String value()
	{
		if (RESOURCE_BUNDLE!=null && RESOURCE_BUNDLE.containsKey(toString()))
			return RESOURCE_BUNDLE.getString(toString());
		else
			return I18Ncaf.flagText(toString());
	}
	
	/**
	 * Fills MessageFormat placeholders from args; the fallback text leaves args out.
	 */
	public String value(Object... args)
	{
		if (RESOURCE_BUNDLE!=null && RESOURCE_BUNDLE.containsKey(toString()))
			return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()),args);
		else
			return I18Ncaf.flagText(toString());		
	}
}
