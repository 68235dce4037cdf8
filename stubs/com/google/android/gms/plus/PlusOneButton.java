/*
 * PlusOneButton: a plain stand-in for Google Play services' +1 button. Play services is not served
 * by Maven Central and +1 is a sign-in service, so it is not rebuilt: this Button only keeps its url.
 * Play services draws the button from its own art; the stand-in shows the word "+1" instead.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

  private String url;

  public PlusOneButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setText("+1");
  }

  /** Sets the url that the button recommends; the request code is for the +1 activity, which is not rebuilt. */
  public void initialize(String url, int activityRequestCode) {
    this.url = url;
  }
}
