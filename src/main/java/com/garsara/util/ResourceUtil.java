/*
 * Provides one shared object that looks up this app's resources by name at run time through
 * getIdentifier. It can also change the locale those resources use, or build Resources for another
 * locale. The context and Resources are captured once from ContextUtil at construction.
 */
package com.garsara.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.Locale;

public class ResourceUtil {
  private static ResourceUtil instance;

  private Context mContext;
  private Resources mResource;

  public static ResourceUtil getInstance() {
    if (instance == null) {
      instance = new ResourceUtil();
    }

    return instance;
  }

  private ResourceUtil() {
    mContext = ContextUtil.getInstance().getContext();
    mResource = mContext.getResources();
  }

  public String getAppGroup() {
    // getIdentifier returns 0 when no string named app_group exists, and getString then throws
    // Resources.NotFoundException, so the resource must be defined.
    @SuppressLint( "DiscouragedApi" ) int resIDAppName = mResource.getIdentifier( "app_group", "string", mContext.getPackageName() );

    return mResource.getString( resIDAppName );
  }

  public String getAppName() {
    @SuppressLint( "DiscouragedApi" ) int resIDAppName = mResource.getIdentifier( "app_name", "string", mContext.getPackageName() );

    return mResource.getString( resIDAppName );
  }

  /**
   * Same lookup for any string; resName is the entry name alone, not a full resource id.
   */
  public String getString( String resName ) {
    @SuppressLint( "DiscouragedApi" )  int resId = mResource.getIdentifier( resName, "string", mContext.getPackageName() );

    return mResource.getString( resId );
  }

  /**
   * Opens the raw resource named resName; the caller owns the returned stream and must close it.
   */
  public InputStream getRaw( String resName ) {
    @SuppressLint( "DiscouragedApi" ) int resId = mResource.getIdentifier( resName, "raw", mContext.getPackageName() );
    InputStream is = mResource.openRawResource( resId );

    return is;
  }

  /**
   * Changes the JVM default Locale and the shared Resources configuration in place, so later
   * lookups through this class use the new locale. The argument is taken as a language code only;
   * for example, ko gives Korean with no country.
   */
  public void updateLocale(String locale) {
    Configuration conf = mResource.getConfiguration();
    Locale newLocale = new Locale(locale);
    Locale.setDefault(newLocale);
    conf.locale = newLocale;
    mResource.updateConfiguration(conf, mResource.getDisplayMetrics());
  }

  public Resources getResource() {
    return mResource;
}

  /**
   * Copies the current configuration before setting desiredLocale, so the shared Resources and the
   * default locale stay unchanged.
   */
  public Resources getLocalizedResources( Locale desiredLocale) {
    Resources res = mContext.getResources();
    Configuration conf = res.getConfiguration();
    Configuration newConf = new Configuration(conf);
    newConf.setLocale(desiredLocale);
    Context localizedContext = mContext.createConfigurationContext(newConf);
    return localizedContext.getResources();
  }
}
