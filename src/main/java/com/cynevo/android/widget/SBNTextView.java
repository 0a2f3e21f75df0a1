/*
 * Text view whose typeface comes from four static fonts shared by all instances. loadFonts must
 * run before any of these views is built; otherwise the fields are still null and null is passed
 * to setTypeface. The XML font attribute chooses bold, book or medium_italic, and any other value,
 * or no value, falls back to medium.
 */
package com.cynevo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cynevo.android.R;

public class SBNTextView extends TextView {
   private static Typeface bold;
   private static Typeface book;
   private static Typeface medium;
   private static Typeface medItalic;

   public static void loadFonts(Context c) {
      bold = Typeface.createFromAsset(c.getAssets(), "fonts/WhitneyBold.otf");
      book = Typeface.createFromAsset(c.getAssets(), "fonts/WhitneyBook.otf");
      medium = Typeface
            .createFromAsset(c.getAssets(), "fonts/WhitneyMedium.otf");
      medItalic = Typeface.createFromAsset(c.getAssets(),
            "fonts/WhitneyMediumItalic.otf");
   }

   public SBNTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs);

   }

   public SBNTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context, attrs);
   }

   /**
    * Views created in code skip attribute parsing and always get the medium font.
    */
   public SBNTextView(Context context) {
      super(context);
      setTypeface(medium);
   }

   private void init(Context c, AttributeSet attrs) {
      TypedArray attributes = c.obtainStyledAttributes(attrs, R.styleable.SBNTextView);
      
      Typeface tf = medium;
      int n = attributes.getIndexCount();
      for (int i = 0; i < n; i++) {
         int attr = attributes.getIndex(i);
         if (attr == R.styleable.SBNTextView_font) {
            String fontIn = attributes.getString(attr);
            // A font attribute with no string value leaves fontIn null, and equals then throws
            // NullPointerException.
            if (fontIn.equals("bold")) {
               tf = bold;
            } else if (fontIn.equals("book")) {
               tf = book;
            } else if (fontIn.equals("medium_italic")) {
               tf = medItalic;
            }
         }
      }
      // recycle returns the array to the shared pool, so attributes must not be read after this
      // line.
      attributes.recycle();
      
      setTypeface(tf);
   }

}
