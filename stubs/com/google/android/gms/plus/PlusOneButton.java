/*
 * PlusOneButton: a plain stand-in for Google Play services' +1 button. Play services is not served
 * by Maven Central and +1 is a sign-in service, so it is not rebuilt: this View only keeps its url.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

  private String url;

  public PlusOneButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Sets the url that the button recommends; the request code is for the +1 activity, which is not rebuilt. */
  public void initialize(String url, int activityRequestCode) {
    this.url = url;
  }
}
