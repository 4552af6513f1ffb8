/*
 * Stateless static helpers used across the app: phone numbers via libphonenumber, checks on chat
 * ids, SIP uris and mail addresses, MD5 and Base64, UTC date text, file sizes, avatar initials and
 * colours, text direction, links, keyboard and intents, and file, gallery and PDF access. Typed
 * phone numbers go through parse with the configured country, stored ones through parseE164, and
 * the public number methods build on those two. Date formats are made per call, and nothing
 * mutable is kept between calls.
 */
package zentera.application.utilis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.Bidi;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zentera.application.BaseApplication;
import zentera.application.R;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.contract.ZenteraUserContract;

public class Utils {
	private static final String TAG = "Utils";
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * matches() requires the whole string: exactly 32 hex characters in either case.
	 */
	private static final Pattern JABBER_ID = Pattern.compile("[0-9a-fA-F]{32}");
	/**
	 * An optional sip: or sips: scheme, a user part without @, whitespace, colon or semicolon, a
	 * host of letters, digits, dots and hyphens, and an optional port of one to five digits, as in
	 * "sip:100@host:5060".
	 */
	private static final Pattern SIP_URI = Pattern.compile("(sips?:)?[^@\\s:;]+@[A-Za-z0-9.-]+(:\\d{1,5})?");
	/**
	 * Twelve colours, picked by index modulo their count.
	 */
	private static final int[] COLORS = {R.color.mood_happy, R.color.mood_sad, R.color.mood_angry, R.color.mood_lover,
			R.color.mood_creative, R.color.mood_bored, R.color.mood_naughty, R.color.mood_nervous,
			R.color.mood_optimistic, R.color.mood_afraid, R.color.mood_indignant, R.color.mood_surpriced};

	// Phone numbers. Typed numbers are read in the country chosen at registration; stored ones
	// are E.164, with or without the leading plus.

	private static PhoneNumber parse(Context context, String number) {
		if (TextUtils.isEmpty(number))
			return null;
		try {
			// The configured country only matters for numbers without a leading plus; the result
			// is not yet checked for validity, callers do that.
			return PhoneNumberUtil.getInstance().parse(number, ZenteraConfigurationManager.getCountry(context));
		} catch (NumberParseException e) {
			return null;
		}
	}

	private static PhoneNumber parseE164(String number) {
		if (TextUtils.isEmpty(number))
			return null;
		try {
			// With no default region only "+"-prefixed numbers parse, hence the plus added to
			// stored numbers; invalid numbers also give null.
			PhoneNumber p = PhoneNumberUtil.getInstance().parse(number.startsWith("+") ? number : "+" + number, null);
			return PhoneNumberUtil.getInstance().isValidNumber(p) ? p : null;
		} catch (NumberParseException e) {
			return null;
		}
	}

	public static boolean verifiyPhoneNumber(Context context, String number) {
		PhoneNumber p = parse(context, number);
		return p != null && PhoneNumberUtil.getInstance().isValidNumber(p);
	}

	/** The number in E.164 ("+447700900123"), or null when it is not a valid number. */
	public static String phoneToE164(Context context, String number) {
		PhoneNumber p = parse(context, number);
		return p != null && PhoneNumberUtil.getInstance().isValidNumber(p)
				? PhoneNumberUtil.getInstance().format(p, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
	}

	/** An E.164 number formatted for display, or null when the text is not one. */
	public static String E164ToPhone(Context context, String e164) {
		PhoneNumber p = parseE164(e164);
		return p == null ? null : PhoneNumberUtil.getInstance().format(p, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	/** Out-calls dial the E.164 number with "#" in place of the plus. */
	public static String FormatNumberForCall(Context context, String number) {
		String e164 = phoneToE164(context, number);
		// A typed "07700 900123" with a GB registration becomes "+447700900123" and then
		// "#447700900123"; text that is not a valid number is returned unchanged.
		return e164 == null ? number : "#" + e164.substring(1);
	}

	public static boolean isMobile(Context context, String number) {
		// The stored form is tried first, then the typed form in the configured country.
		PhoneNumber p = parseE164(number);
		if (p == null)
			p = parse(context, number);
		if (p == null)
			return false;
		PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(p);
		// FIXED_LINE_OR_MOBILE counts as mobile, as for regions where the number alone cannot tell
		// the two apart.
		return type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
	}

	public static boolean isMyPhoneNumber(String number) {
		String mine = ZenteraConfigurationManager.getPhoneNumber(BaseApplication.application);
		if (TextUtils.isEmpty(mine) || TextUtils.isEmpty(number))
			return false;
		// Comparing digits only lets "+44 7700 900123" equal a stored "447700900123"; the fallback
		// turns a national form into E.164 and drops its plus.
		mine = mine.replaceAll("\\D", "");
		if (mine.equals(number.replaceAll("\\D", "")))
			return true;
		String e164 = phoneToE164(BaseApplication.application, number);
		return e164 != null && mine.equals(e164.substring(1));
	}

	// Jabber ids: the localpart is 32 hex characters.

	public static boolean isJabberId(String jid) {
		return jid != null && JABBER_ID.matcher(jid).matches();
	}

	public static boolean isMySelf(String jid) {
		return jid != null && jid.equalsIgnoreCase(ZenteraConfigurationManager.getJabberId(BaseApplication.application));
	}

	public static boolean isStaffJabberId(String jid) {
		// Calling on the constant makes a null jid give false.
		return ZenteraUserContract.STAFF_JABBERID.equalsIgnoreCase(jid);
	}

	public static boolean isShipUserJabberId(String jid) {
		return ZenteraUserContract.SHIP_USER_JABBERID.equalsIgnoreCase(jid);
	}

	public static boolean isGroupDomain(String domain) {
		// Lowercased with Locale.US so the prefix test does not change with the device language,
		// as with the Turkish dotless i.
		return domain != null && domain.toLowerCase(Locale.US).startsWith(ZenteraConfigurationManager.GROUP_DOMAIN_PREFIX);
	}

	public static boolean verifiySipUri(String uri) {
		return uri != null && SIP_URI.matcher(uri.trim()).matches();
	}

	public static boolean verifiyMailAddress(String address) {
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
	}

	// Hashes and encodings.

	public static String generateMD5(String text) {
		try {
			// getBytes(String) declares UnsupportedEncodingException, an IOException, hence the
			// catch.
			return generateMD5(text.getBytes("UTF-8"));
		} catch (IOException e) {
			return null;
		}
	}

	public static String generateMD5(byte[] data) {
		try {
			// Gives 32 lowercase hex characters.
			return toHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			Log.e(TAG, "generateMD5 " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Reads the stream to its end but leaves closing it to the caller.
	 */
	public static String generateMD5(InputStream is) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1)
				md.update(buffer, 0, read);
			return toHex(md.digest());
		} catch (Exception e) {
			Log.e(TAG, "generateMD5 " + e.getLocalizedMessage());
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// Masking after the shift handles negative bytes: -1 becomes "ff"; forDigit gives
		// lowercase letters.
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}

	public static String byte2string64(byte[] data) {
		// NO_WRAP leaves out line breaks; string642byte decodes with DEFAULT, which accepts text
		// with or without them.
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] string642byte(String base64) {
		return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
	}

	// Dates: the message subject and the promotions' dates are UTC "yyyy-MM-dd HH:mm:ss".

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
		// Fixed to UTC so text is read and written the same on any device zone; a new format per
		// call is needed because SimpleDateFormat is not thread-safe.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String date2string(Date date) {
		return utcFormat().format(date);
	}

	public static Date string2date(String text) {
		try {
			// Null or unparseable text gives null.
			return utcFormat().parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static String UTC2Local(Date date) {
		// A Date is an instant, so this prints it in the device's zone and locale.
		return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	public static String formatFileSize(long size) {
		if (size < 1024)
			return size + " B";
		// exp is the power of 1024: 1536 gives "1.5 KB" and 5,000,000 gives "4.8 MB"; sizes under
		// 1024 take the branch above, so exp - 1 never goes below 0.
		int exp = Math.min(6, (int) (Math.log(size) / Math.log(1024)));
		return String.format(Locale.getDefault(), "%.1f %cB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	public static String parseFileSize(long size) {
		return formatFileSize(size);
	}

	// Names, colours and text direction.

	/** Initials of an alias: "John Smith" gives "JS", a number gives "#". */
	public static String getAliasPreview(Context context, String alias) {
		if (alias == null)
			return "";
		try {
			// Turns Java-style escape sequences stored in the alias into characters; text that
			// cannot be unescaped is kept as it is.
			alias = StringEscapeUtils.unescapeJava(alias);
		} catch (Exception e) {
		}
		alias = alias.trim();
		if (alias.isEmpty())
			return "";
		// Aliases that start with "+" or a digit are taken as phone numbers.
		if (alias.charAt(0) == '+' || Character.isDigit(alias.charAt(0)))
			return "#";
		String[] words = alias.split("\\s+");
		// Code points keep surrogate pairs such as emoji whole; "John Paul Smith" gives "JS", the
		// first and last words.
		String initials = new String(Character.toChars(words[0].codePointAt(0)));
		if (words.length > 1)
			initials += new String(Character.toChars(words[words.length - 1].codePointAt(0)));
		return initials.toUpperCase(Locale.getDefault());
	}

	public static int getBackgroundColor(int index) {
		// floorMod keeps negative indexes in range: -1 picks the last of the twelve colours, 12
		// wraps to the first.
		return COLORS[Math.floorMod(index, COLORS.length)];
	}

	public static int getGroupMembersColor(int index) {
		return COLORS[Math.floorMod(index, COLORS.length)];
	}

	public static boolean isRTL() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static boolean isRTL(String text) {
		// The base direction comes from the first strong character, left to right when there is
		// none, so digits alone give false.
		return text != null && !new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
	}

	public static String[] pullLinks(String text) {
		ArrayList<String> links = new ArrayList<>();
		if (text != null) {
			Matcher m = Patterns.WEB_URL.matcher(text);
			// Collects every match in order, duplicates included; null text gives an empty array.
			while (m.find())
				links.add(m.group());
		}
		return links.toArray(new String[links.size()]);
	}

	// Keyboard, mail and web.

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void sendMail(Activity activity, String subject, String text, String address, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 asks for apps that handle mail messages.
		intent.setType("message/rfc822");
		if (address != null)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		if (subject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (text != null)
			intent.putExtra(Intent.EXTRA_TEXT, text);
		if (attachment != null)
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		try {
			// A chooser without a title; when no app can take the intent it is only logged.
			activity.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "sendMail no mail application");
		}
	}

	public static void showWebView(Activity activity, String url) {
		WebView webView = new WebView(activity);
		// Setting a WebViewClient keeps followed links inside this view instead of opening a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		new AlertDialog.Builder(activity).setView(webView).setPositiveButton(android.R.string.ok, null).show();
	}

	// Calls.

	public static boolean isCallActive(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone-state permission the SecurityException gives false.
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	// Files and the gallery.

	public static void CopyFile(File from, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			} finally {
				// Nested finally blocks close the output when copying fails and the input even
				// when opening the output fails; an existing target is overwritten.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null)
			return null;
		// File uris give their path directly; schemes other than file and content give null.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return null;
		Cursor c = null;
		try {
			// Reads the DATA column of the first row; an empty result or any failure of the query
			// gives null.
			c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public static void addMediaToGallery(Context context, String path) {
		if (path != null)
			MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	public static void deleteMedia(Context context, Uri uri) {
		try {
			// Content uris are deleted through their provider; other uris by matching their path
			// in the external files table; any failure is only logged.
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
				context.getContentResolver().delete(uri, null, null);
			else
				context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						MediaStore.MediaColumns.DATA + " = ?", new String[]{uri.getPath()});
		} catch (Exception e) {
			Log.e(TAG, "deleteMedia " + e.getLocalizedMessage());
		}
	}

	/** The first page of a PDF, rendered on white at the page's own size. */
	public static Bitmap getPreviewFromPDF(Activity activity, Uri uri) throws IOException {
		ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r");
		PdfRenderer renderer;
		try {
			// If the renderer cannot be built it never owns the descriptor, so it is closed here
			// before rethrowing; once built, closing the renderer closes it.
			renderer = new PdfRenderer(fd);
		} catch (IOException | RuntimeException e) {
			fd.close();
			throw e;
		}
		try {
			PdfRenderer.Page page = renderer.openPage(0);
			Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
			// Filled white first because render only draws the page content over what is already
			// in the bitmap.
			new Canvas(bitmap).drawColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// The page must be closed before its renderer is.
			page.close();
			return bitmap;
		} finally {
			renderer.close();
		}
	}

	/** Copies the app's databases to its external files folder, "db". */
	public static void exportDB(Context context) {
		try {
			// Null when external storage is not available, and then nothing is copied.
			File dir = context.getExternalFilesDir("db");
			if (dir == null)
				return;
			// Each database is copied under its own name; the first failure ends the loop, so
			// later ones are skipped.
			for (String name : context.databaseList())
				CopyFile(context.getDatabasePath(name), new File(dir, name));
		} catch (Exception e) {
			Log.e(TAG, "exportDB " + e.getLocalizedMessage());
		}
	}
}
