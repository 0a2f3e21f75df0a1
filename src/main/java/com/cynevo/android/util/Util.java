/*
 * Static helpers: joining and splitting strings, building a parenthesized SQL value list,
 * describing a date's age with Joda-Time, parsing dates in two fixed formats, reading raw
 * resources as text, and moving list elements that match a predicate. The only shared state is the
 * two date formatters, and parseDate is synchronized because of them. unescapeUtf runs three
 * passes in a fixed order. It first decodes hex character escapes, so the later tag patterns see
 * plain characters. It then turns iframe tags, and then object/embed tags, that point at known
 * video hosts into a thumbnail link with a play button.
 */
package com.cynevo.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;

public class Util {
   /**
    * SimpleDateFormat keeps parse state and is not thread-safe; these two instances are used only
    * inside the synchronized parseDate.
    */
   private static SimpleDateFormat rfc2822Formatter = new SimpleDateFormat(
         "EEE, dd MMM yyyy HH:mm:ss Z");
   private static SimpleDateFormat ymdFormatter = new SimpleDateFormat(
         "yyyy-MM-dd");

   /**
    * Writes delim between elements but not after the last, so join(", ", "a", "b", "c") gives "a,
    * b, c"; an empty array gives "" and a null element is written as "null".
    */
   public static String join(String delim, String... data) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < data.length; i++) {
         sb.append(data[i]);
         if (i < data.length - 1) {
            sb.append(delim);
         } else {
            break;
         }
      }

      return sb.toString();
   }

   /**
    * Same joining rule for ints: join("-", {1, 2}) gives "1-2".
    */
   public static String join(String delim, int[] data) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < data.length; i++) {
         sb.append(data[i]);
         if (i < data.length - 1) {
            sb.append(delim);
         } else {
            break;
         }
      }

      return sb.toString();
   }

   public static int[] splitToInts(String str, String delim) {
      int[] asInts;
      // A blank or whitespace-only string yields an empty array; without this check split would
      // return one empty piece and parseInt would throw.
      if (str.trim().equals("")) {
         asInts = new int[0];
      } else {
         // delim is a regular expression, and trailing empty pieces are dropped, so "3,4," with
         // "," gives {3, 4}; any piece that is not a plain integer, spaces included, throws
         // NumberFormatException.
         String[] asStrings = str.split(delim);
         asInts = new int[asStrings.length];
         for (int i = 0; i < asInts.length; i++) {
            asInts[i] = Integer.parseInt(asStrings[i]);
         }
      }

      return asInts;
   }

   /**
    * From 5, "O'Brien", true this builds (5, 'O''Brien', 1): strings are quoted with inner single
    * quotes doubled, booleans become 1 or 0, and SubqueryString values go in unquoted through
    * toString. Any other type, null included, adds no text, though its separator is still written.
    */
   public static String sqlValueSet(Object... objs) {
      StringBuilder sb = new StringBuilder();
      sb.append("(");

      for (int i = 0; i < objs.length; i++) {
         if (objs[i] instanceof Integer) {
            sb.append(objs[i]);
         }
         if (objs[i] instanceof String) {
            String str = (String) objs[i];
            str = str.replace("'", "''");
            sb.append("'").append(str).append("'");
         }
         if (objs[i] instanceof Boolean) {
            sb.append((Boolean) objs[i] ? "1" : "0");
         }
         if (objs[i] instanceof SQLManager.SubqueryString) {
            sb.append(objs[i].toString());
         }

         if (i < objs.length - 1) {
            sb.append(", ");
         }
      }

      sb.append(")");
      return sb.toString();
   }

   /**
    * Parses the string with Joda-Time and measures it against now. 60 or more minutes switches to
    * whole hours, so 90 minutes gives "1 HOUR AGO"; 24 or more hours prints the date itself, such
    * as "March 5 3:07 PM" in an English locale. 2 to 59 minutes gives "N MINUTES AGO", while 0 or
    * 1 minute, or a future time with a negative count, gives "Just now".
    */
   public static String getDateString(String date) {
      DateTime dt = new DateTime(date);
      DateTime dtNow = new DateTime();
      Minutes m = Minutes.minutesBetween(dt, dtNow);
      String time;
      int min = m.getMinutes();
      if (min > 59) {
         Hours h = Hours.hoursBetween(dt, dtNow);
         int hours = h.getHours();
         if (hours > 23) {
            time = dt.toString("MMMM d h:mm aa");
         } else if (hours == 1) {
            time = hours + " HOUR AGO";
         } else {
            time = hours + " HOURS AGO";
         }
      } else if (min > 1 && min <= 59) {
         time = min + " MINUTES AGO";
      } else {
         time = "Just now";
      }
      return time;
   }

   /**
    * Tries the RFC 2822 pattern first and then year-month-day, and returns null when neither
    * parses. parse reads from the start of the input and may stop before its end, so trailing text
    * after a valid date is ignored.
    */
   public static synchronized Date parseDate(String input)
   {
      Date date;
      try {
         date = rfc2822Formatter.parse(input);
      } catch (ParseException e) {
         try {
            date = ymdFormatter.parse(input);
         } catch (ParseException e1) {
            date = null;
         }
      }
      return date;
   }

   /**
    * Matches a backslash, the letter u and four hex digits; group 1 holds the hex digits.
    */
   private static final Pattern utfUnescaper = Pattern
         .compile("\\\\u([0-9A-Fa-f]{4})");

   /**
    * The src value must sit between backslash-escaped quotes, because the HTML is still in escaped
    * string form at this point; the lazy group 1 stops at the first escaped quote.
    */
   private static final Pattern iframeGrabber = Pattern.compile(
         "<iframe.*?src=\\\\\"(.+?)\\\\\".*?>.*?</iframe>");

   /**
    * Same escaped-quote form as iframeGrabber, taking the src of an embed tag nested inside an
    * object tag.
    */
   private static final Pattern objectGrabber = Pattern.compile(
         "<object.*?<embed.*?src=\\\\\\\"(.*?)\\\\\\\".*?</object>");
   
   /**
    * Group 1 is the video id after /embed/, up to a question mark or the end of the URL.
    */
   private static final Pattern ytIdGrabber = Pattern.compile(
         "youtube.com/embed/(.+?)($|\\?)");
   
   private static final Pattern ytObjIdGrabber = Pattern.compile(
         "youtube.com/v/(.+?)($|\\?)");

   /**
    * Group 1 runs to the end of the URL, so any query string stays part of the id.
    */
   private static final Pattern vidIdGrabber = Pattern.compile(
         "vid.io/v/(.+?)$");
   
   /**
    * Edits sb in place and also returns its content as a String.
    */
   public static String unescapeUtf(StringBuffer sb) {
      Matcher m = utfUnescaper.matcher(sb);
      int start = 0;
      // Each escape is swapped for its single character, for example the hex digits 0041 become A.
      // The matcher is then reset because the buffer shrank, and the search resumes where the
      // escape began.
      while (m.find(start)) {
         start = m.start();
         sb.replace(m.start(), m.end(),
               Character.toString((char) Integer.parseInt(m.group(1), 16)));
         m.reset(sb);
      }
      
      start = 0;
      m = iframeGrabber.matcher(sb);
      // After a replacement the search resumes at the old match start, which now holds the new
      // markup; that markup has no iframe, so the next find moves past it. Other hosts are skipped
      // by resuming after the match.
      while (m.find(start)) {
         if (m.group(1).contains("youtube.com")) {
            Matcher youtube = ytIdGrabber.matcher(m.group(1));
            // group(1) below needs this find to succeed; a youtube src with no /embed/ segment
            // makes it throw IllegalStateException.
            youtube.find();
            String vidUrl;
            // The autoplay parameter joins an existing query with & or starts one with ?, so
            // ".../embed/abc?rel=0" becomes ".../embed/abc?rel=0&autoplay=1".
            if (m.group(1).contains("?")) {
               vidUrl = m.group(1) + "&autoplay=1";
            } else {
               vidUrl = m.group(1) + "?autoplay=1";
            }
            // The quotes stay backslash-escaped to match the escaped text around them, and %%
            // gives the literal percent in width 100%.
            String newCode = String.format("<div id=\\\"vidcontainer\\\"><a href=\\\"%s\\\"><div id=\\\"bgImage\\\"><img width=\\\"100%%\\\" src=\\\"http://img.youtube.com/vi/%s/0.jpg\\\"></div>" + 
                  "<div><img id=\\\"playbutton\\\" src=\\\"file:///android_asset/play_button.png\\\"></div></a></div>", vidUrl, youtube.group(1));
            sb.replace(m.start(), m.end(), newCode);
            start = m.start();
         } else if (m.group(1).contains("vid.io")) {
            Matcher vidio = vidIdGrabber.matcher(m.group(1));
            vidio.find();
            String vidUrl;
            if (m.group(1).contains("?")) {
               vidUrl = m.group(1) + "&autoplay=true";
            } else {
               vidUrl = m.group(1) + "?autoplay=true";
            }
            String newCode = String.format("<div id=\\\"vidcontainer\\\"><a href=\\\"%s\\\"><div id=\\\"bgImage\\\"><img width=\\\"100%%\\\" src=\\\"http://cynevo.vid.io/t/%s.jpg\\\"></div>" + 
                  "<div><img id=\\\"playbutton\\\" src=\\\"file:///android_asset/play_button.png\\\"></div></a></div>", vidUrl, vidio.group(1));
            sb.replace(m.start(), m.end(), newCode);
            start = m.start();
         } else {
            start = m.end();
         }
         m.reset(sb);
      }
      
      start = 0;
      m = objectGrabber.matcher(sb);
      while (m.find(start)) {
         if (m.group(1).contains("youtube.com")) {
            // Object embeds carry the id after /v/ rather than /embed/; as with iframes, a miss
            // here makes group(1) throw.
            Matcher id = ytObjIdGrabber.matcher(m.group(1));
            id.find();
            String vidUrl;
            if (m.group(1).contains("?")) {
               vidUrl = m.group(1) + "&autoplay=1";
            } else {
               vidUrl = m.group(1) + "?autoplay=1";
            }
            String newCode = String.format("<div id=\\\"vidcontainer\\\"><a href=\\\"%s\\\"><div id=\\\"bgImage\\\"><img width=\\\"100%%\\\" src=\\\"http://img.youtube.com/vi/%s/0.jpg\\\"></div>" + 
                  "<div><img id=\\\"playbutton\\\" src=\\\"file:///android_asset/play_button.png\\\"></div></a></div>", vidUrl, id.group(1));
            sb.replace(m.start(), m.end(), newCode);
            // The new markup starts with a div, not an object tag, so resuming one character past
            // the replacement start cannot match it again.
            start = m.start() + 1;
         } else {
            start = m.end();
         }
         m.reset(sb);
      }

      return sb.toString();
   }

   /**
    * Appends a newline after every line, even if the last line had none, and returns null if a
    * read fails; errors from close are ignored. An unknown resId makes openRawResource throw
    * Resources.NotFoundException.
    */
   public static String readRawTextFile(Context ctx, int resId) {
      InputStream inputStream = ctx.getResources().openRawResource(resId);

      BufferedReader buffreader = new BufferedReader(new InputStreamReader(
            inputStream));
      String line;
      StringBuilder text = new StringBuilder();

      String s = null;
      try {
         while ((line = buffreader.readLine()) != null) {
            text.append(line);
            text.append('\n');
         }
         s = text.toString();
      } catch (IOException e) {
      }
      try {
         buffreader.close();
      } catch (IOException e) {
      }

      return s;
   }

   /**
    * Clears target and then adds each source element the predicate accepts, in source order. If
    * diff is true, those elements are also removed from source through the iterator, so source [1,
    * 2, 3, 4] with an even test gives target [2, 4] and source [1, 3]. Passing the same list as
    * source and target empties it first.
    */
   public static <T> void filter(ArrayList<T> source, ArrayList<T> target,
         boolean diff, Predicate p) {
      target.clear();
      Iterator<T> it = source.iterator();
      while (it.hasNext()) {
         T elem = it.next();
         if (p.apply(elem)) {
            if (diff) {
               it.remove();
            }
            target.add(elem);
         }
      }
   }

   /**
    * The filter method takes this interface as a raw type, so apply receives elements unchecked.
    */
   public interface Predicate<T> {
      public boolean apply(T type);
   }
}
