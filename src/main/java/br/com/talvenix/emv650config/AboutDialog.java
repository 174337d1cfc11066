/*
 * An About dialog that fills two text views from raw text resources. The legal text is shown as
 * plain text. In the info text, the first version placeholder is replaced with the package's
 * version name before the text is rendered as HTML and linkified. The resource reader relies on
 * the static context that the constructor sets.
 */
package br.com.talvenix.emv650config;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {

	/**
	 * Static so that readRawTextFile can use it, which means a dialog must be constructed before
	 * that method is called.
	 */
	private static Context mContext;
	private static final String VersionPattern = "VV.VV"; 
	
	public AboutDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		
		TextView legalText = (TextView) findViewById(R.id.legal_text);
		StringBuilder text = readRawTextFile(R.raw.legal);
		legalText.setText(text);
		
		TextView infoText = (TextView) findViewById(R.id.info_text);
		text = readRawTextFile(R.raw.info);
		int index = text.indexOf(VersionPattern);
		if (index != -1)
		{
		    String version = null; 
		    try {
		    	version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		    } catch (PackageManager.NameNotFoundException nnfe) {
		    }
			// Only the first occurrence is replaced.
			text.replace(index, index+VersionPattern.length(), version);
		}
		infoText.setText(Html.fromHtml(text.toString()));
        // Opaque blue in ARGB form.
        infoText.setLinkTextColor(0xff0000ff);
		Linkify.addLinks(infoText, Linkify.ALL);
	}

	public static StringBuilder readRawTextFile(int id) {
		InputStream inputStream = mContext.getResources().openRawResource(id);
		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while ((line = buf.readLine()) != null)
				text.append(line);
		} catch (IOException e) {
			// A read failure returns null instead of partial text.
			return null;
		} finally {
			try {
				buf.close();
			} catch (IOException e) {
			}
		}
		return text;
	}


}
