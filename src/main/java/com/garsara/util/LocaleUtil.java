/*
 * Applies the user's stored language to the JVM default Locale and to ResourceUtil.
 * updateLocaleFromPreferrence reads the preference named by R.string.pref_locale and defaults to
 * "th". isLocaleTH then reflects that choice through Locale.getDefault.
 */
package com.garsara.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleUtil  {
    private static LocaleUtil instance;
    private Context mContext;

    public  static LocaleUtil getInstance()
    {
        if (instance==null)
            instance=new LocaleUtil();
        return instance;
    }
    private LocaleUtil()
    {
        mContext=ContextUtil.getInstance().getContext();
    }
    /**
     * Locale.setDefault changes the whole process, so later Locale.getDefault calls, including
     * isLocaleTH, see the new language.
     */
    public void updateLocaleFromPreferrence(){
        String lang=PreferenceManager.getDefaultSharedPreferences(mContext).getString(ResourceUtil.getInstance().getResource().getString(R.string.pref_locale), "th");
        Locale loc=new Locale(lang);
        Locale.setDefault(loc);
        ResourceUtil.getInstance().updateLocale(lang);
    }

    public boolean isLocaleTH(){
        return Locale.getDefault().getLanguage().equals("th");
    }
}
