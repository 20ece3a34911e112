/*
 * Serves an HTML install page whose placeholder tags are filled with text read from per-locale
 * script files. init reads a feature flag from resources and, when it is on, loads the default
 * English labels once; while it is off, handleGet and handlePost answer every request with not
 * found. A request's numeric c parameter picks a Command through its code table, and the request's
 * parameter names are checked against that command's lists. The command's execute then calls back
 * into the handler. getPage1 resolves labels with parseLabels, finds an installer location with
 * getInstallUrl, and rewrites each template line through processOutputLine.
 */
package com.motorola.android.motophoneportal.handlers.mmlinstall;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.handlers.HandlerContext;
import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class MMLInstallHandler extends HttpHandler {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "MMLInstallHandler";

	static final boolean DEBUG = false;

	ContentResolver mContent = null;
	Context mContext = null;

	/**
	 * Stays false unless init reads a string that Boolean.valueOf accepts as true, ignoring case;
	 * while false, no default labels are loaded and every request is refused.
	 */
	Boolean mFeatureEnabled = false;

	static final String FILE_LOCALE_PREFIX = "/javascripts/ppi18n-";
	static final String DEFAULT_LOCALE = "en";
	static final String JS_SUFFIX = ".js";
	static final String GZ_SUFFIX = ".gz";
	
	private static final String PARAM_CMD = "c";
	private static final String PARAM_LOCALE = "l";

	private static final Pattern mVarExpPattern;

	/**
	 * Matches text such as var pp_i18n_MMLInstallIntro = "Hello"; with the name in group 1 and
	 * Hello in group 2. The value needs at least one character, so an empty string literal never
	 * matches and leaves its field unchanged.
	 */
	private static final String mVarExp = "\\s*var (\\w+)\\s*=\\s*\"(.+)\";";

	/** Constant for Get Lang Page */
	private static final int CMD_GET_PAGE_1 = 0;


	static {
		mVarExpPattern = Pattern.compile(mVarExp);
	}

	/** Label Placeholders */
	private static final String __MC_MMLInstallMMLTitle = "TAG_MMLInstallMMLTitle";
	private static final String __MC_MMLInstallMPPTitle = "TAG_MMLInstallMPPTitle";
	private static final String __MC_MMLInstallHeading = "TAG_MMLInstallHeading";
	private static final String __MC_MMLInstallIntro = "TAG_MMLInstallIntro";
	private static final String __MC_MMLInstallFeatureList1 = "TAG_MMLInstallFeatureList1";
	private static final String __MC_MMLInstallFeatureList2 = "TAG_MMLInstallFeatureList2";
	private static final String __MC_MMLInstallFeatureList3 = "TAG_MMLInstallFeatureList3";
	private static final String __MC_MMLInstallFeatureList4 = "TAG_MMLInstallFeatureList4";
	private static final String __MC_MMLInstallInstallNow = "TAG_MMLInstallInstallNow";
	private static final String __MC_MMLInstallNotNow = "TAG_MMLInstallNotNow";
	private static final String __MC_MMLInstallDontShow = "TAG_MMLInstallDontShow";
	/**
	 * Replaced by a quoted script path rather than by a label; see processOutputLine.
	 */
	private static final String __MC__MMLInstallJavascript = "TAG_MMLInstallJavascriptFile";
	/**
	 * Replaced by the single-quoted install location that getPage1 stores in mInstallUrl.
	 */
	private static final String __MC_MML_INSTALL_EXE = "MC_MML_INSTALL_EXE";

	/**
	 * Variable names looked up in locale files; processLocaleLine maps each one to a single
	 * PageLabels field.
	 */
	private static final String pp_i18n_MMLInstallMMLTitle = "pp_i18n_MMLInstallMMLTitle";
	private static final String pp_i18n_MMLInstallMPPTitle = "pp_i18n_MMLInstallMPPTitle";
	private static final String pp_i18n_MMLInstallMMLHeading = "pp_i18n_MMLInstallMMLHeading";
	private static final String pp_i18n_MMLInstallIntro = "pp_i18n_MMLInstallIntro";
	private static final String pp_i18n_MMLInstallFeatureList1 = "pp_i18n_MMLInstallFeatureList1";
	private static final String pp_i18n_MMLInstallFeatureList2 = "pp_i18n_MMLInstallFeatureList2";
	private static final String pp_i18n_MMLInstallFeatureList3 = "pp_i18n_MMLInstallFeatureList3";
	private static final String pp_i18n_MMLInstallFeatureList4 = "pp_i18n_MMLInstallFeatureList4";
	private static final String pp_i18n_MMLInstallInstallNow = "pp_i18n_MMLInstallInstallNow";
	private static final String pp_i18n_MMLInstallNotNow = "pp_i18n_MMLInstallNotNow";
	private static final String pp_i18n_MMLInstallDontShow = "pp_i18n_MMLInstallDontShow";

	/* File to return. */
	static final String INSTALL_PAGE = "/login/MotoConnect.html";

	/**
	 * The set of valid commands for this handler and the associated command
	 * flag.
	 */
	enum Command {

		/** Returns the install page. */
		GET_PAGE_1_CMD(CMD_GET_PAGE_1,
				true, // HTTP GET accepted
				false, // HTTP POST accepted
				// available params for this command
				new String[] { PARAM_CMD, PARAM_LOCALE },
				// required params for this command
				new String[0]
		) {
			@Override
			public void execute(final MMLInstallHandler handler,
					final HandlerRequest request,
					final HandlerResponse response) throws IOException {
				handler.getPage1(request, response);
			}
		}

		/**
		 * Ends the constant list; a new command goes before it and needs a code no other constant
		 * uses.
		 */
		;

		int mCode;
		boolean mGet;
		boolean mPost;
		String[] mAvailParams;
		String[] mRequiredParams;

		/**
		 * Command constructor.
		 */
		private Command(int code, boolean get, boolean post,
				String[] availParams, String[] requiredParams) {
			mCode = code;
			mGet = get;
			mPost = post;
			mAvailParams = availParams;
			mRequiredParams = requiredParams;
			Log.v(TAG, "Creating Command: " + mCode);
		}

		private static final Map<Integer, Command> mLookup = new HashMap<Integer, Command>();
		static {
			// Runs after every constant is built, so all of them are in the table; a repeated code
			// would keep only the later constant in declaration order.
			for (Command cmd : EnumSet.allOf(Command.class)) {
				mLookup.put(cmd.mCode, cmd);
			}
		}

		/**
		 * Returns null for a code that no constant has, which both handlers turn into bad request.
		 */
		static Command code(final int arg) {
			return mLookup.get(arg);
		}

		public abstract void execute(final MMLInstallHandler handler,
				final HandlerRequest request, final HandlerResponse response)
				throws IOException;
	}

	/**
	 * Expects the handler context to carry the applicationContext attribute; without it mContext
	 * is null and the getResources call below fails.
	 */
	@Override
	public void init() {
		HandlerContext sctx = getHandlerContext();
		mContent = (ContentResolver) sctx.getAttribute("contentResolver");
		mContext = (Context) sctx.getAttribute("applicationContext");

		final String featureEn = mContext.getResources().getString(
				R.string.CONF_FEATURE_34451_ENABLED_DEFAULT);
		mFeatureEnabled = Boolean.valueOf(featureEn);
		if (mFeatureEnabled) {
			try {
				// Runs while mDefaultLabels is still null, so if no English file yields labels,
				// parseLabels returns a fresh empty set tagged en instead of a shared one.
				mDefaultLabels = parseLabels(DEFAULT_LOCALE);
			} catch (IOException e) {
				Log.e(TAG, "Unable to read default labels");
				mDefaultLabels = new PageLabels();
			}
		}

	}

	@Override
	public void destroy() {
		// this method we do nothing
	}

	/**
	 * Method dealing with HTTP GET requests with the parameter names as the
	 * keys.
	 * 
	 * @param request
	 *            Request object containing GET request
	 * @param response
	 *            Response object
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 * @throws HandlerException
	 */
	@Override
	protected void handleGet(final HandlerRequest request,
			final HandlerResponse response) throws HandlerException, IOException {
		// The feature check comes before any parameter is read, so a disabled handler looks absent
		// to every caller.
		if (!mFeatureEnabled) {
			response.sendError(HandlerResponse.RESP_NOT_FOUND);
			return;
		}

		final String cmdStr = request.getParameter(PARAM_CMD);
		int cmd;

		// An absent c falls back to the install page, so a bare request works; " 0 " is trimmed
		// and parsed to 0, while "x" gives bad request.
		if (null == cmdStr) {
			cmd = CMD_GET_PAGE_1;
		} else {
			try {
				cmd = Integer.parseInt(cmdStr.trim());
			} catch (NumberFormatException cause) {
				Log.e(TAG, "Invalid cmd request");
				response.sendError(HandlerResponse.RESP_BAD_REQUEST);
				return;
			}
		}

		final Command command = Command.code(cmd);
		if (null == command || !command.mGet) {
			Log.e(TAG, "Unknown command: " + cmd
					+ " or invalid HTTP reqeust type for command");
			response.sendError(HandlerResponse.RESP_BAD_REQUEST);
			return;
		}
		if (!checkParameters(request, command)) {
			response.sendError(HandlerResponse.RESP_BAD_REQUEST);
			return;
		}
		// Any failure inside the command, including the IOException that getPage1 throws when the
		// page cannot be read, is answered with not found instead of being propagated.
		try {
			command.execute(this, request, response);
		} catch (Exception e) {
			Log.e(TAG, "handler exception: " + e.toString());
			response.sendError(HandlerResponse.RESP_NOT_FOUND);
		}
	}

	/**
	 * Method dealing with HTTP POST requests with the parameter names as the
	 * keys.
	 * 
	 * @param request
	 *            Request object containing POST request
	 * @param response
	 *            Response object
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 * @throws HandlerException
	 */
	@Override
	protected void handlePost(final HandlerRequest request,
			final HandlerResponse response) throws HandlerException, IOException {
		
		if (!mFeatureEnabled) {
			response.sendError(HandlerResponse.RESP_NOT_FOUND);
			return;
		}

		final String cmdStr = request.getParameter(PARAM_CMD);
		int cmd;

		if (null == cmdStr) {
			cmd = CMD_GET_PAGE_1;
		} else {
			try {
				cmd = Integer.parseInt(cmdStr.trim());
			} catch (NumberFormatException cause) {
				Log.e(TAG, "Invalid cmd request");
				response.sendError(HandlerResponse.RESP_BAD_REQUEST);
				return;
			}
		}

		// The only command accepts GET alone, so with the feature on, every POST ends with bad
		// request at this check or at the parse above.
		final Command command = Command.code(cmd);
		if (null == command || !command.mPost) {
			Log.e(TAG, "Unknown command: " + cmd
					+ " or invalid HTTP reqeust type for command");
			response.sendError(HandlerResponse.RESP_BAD_REQUEST);
			return;
		}
		if (!checkParameters(request, command)) {
			response.sendError(HandlerResponse.RESP_BAD_REQUEST);
			return;
		}
		try {
			command.execute(this, request, response);
		} catch (Exception e) {
			Log.e(TAG, "handler exception: " + e.toString());
			response.sendError(HandlerResponse.RESP_NOT_FOUND);
		}
	}

	@Override
	protected long getLastModified(HandlerRequest req) {
		return -1;
	}

	/**
	 * Runs two passes: every parameter name in the request must appear in mAvailParams, then every
	 * name in mRequiredParams must appear in the request; a null list skips its pass. For
	 * GET_PAGE_1_CMD, c=0&l=fr passes, while c=0&x=1 fails because x is not listed; its required
	 * list is empty, so the second pass never rejects.
	 */
	private boolean checkParameters(final HandlerRequest request,
			Command command) {
		boolean blk_correct = true;
		boolean elem_found = false;
		if (null != command.mAvailParams) {
			Enumeration<String> e = request.getParameterNames();
			while (e.hasMoreElements()) {
				// Check each parameter here
				String elem = e.nextElement();
				// Stops scanning the allowed names at the first match for this request name.
				for (int i = 0; i < command.mAvailParams.length
						&& !elem_found; i++) {
					if (elem.equals(command.mAvailParams[i])) {
						elem_found = true;
					}
				}
				if (!elem_found) {
					blk_correct = false;
				}
				// Reset for the next possible parameter
				elem_found = false;
			}
		}
		// Check for block correctness (no unavailable parameters)
		if (!blk_correct) {
			Log.e(TAG,
					"request parameters don't match command available parameters!");
		} else {
			// Requested parameters are OK. Check required parameters.
			elem_found = false;
			if (null != command.mRequiredParams) {
				for (int i = 0; i < command.mRequiredParams.length
						&& blk_correct; i++) {
					Enumeration<String> e = request.getParameterNames();
					while (e.hasMoreElements() && !elem_found) {
						if (e.nextElement().equals(command.mRequiredParams[i])) {
							elem_found = true;
						}
					}
					if (!elem_found) {
						blk_correct = false;
					}
					// Reset for the next possible parameter
					elem_found = false;
				}
			}
			// Check for block correctness (all required parameters)
			if (!blk_correct) {
				Log.e(TAG,
						"request parameters don't match command required parameters!");
			}
		}

		return blk_correct;
	}

	/** Labels Used on this page */
	private static class PageLabels {
		/**
		 * Every field starts as an empty string, so the length sums and replacements never see
		 * null; processLocaleLine overwrites a field only when it finds a value.
		 */
		String mMMLTitle = "";
		String mMPPTitle = "";
		String mHeading = "";
		String mIntro = "";
		String mFeature1 = "";
		String mFeature2 = "";
		String mFeature3 = "";
		String mFeature4 = "";
		String mInstallNow = "";
		String mNotNow = "";
		String mDontShow = "";
		/**
		 * Set by getPage1 and parseLabels respectively, and both are left out of isEmpty, so only
		 * label text decides whether a locale file supplied anything.
		 */
		String mInstallUrl = "";
		String mLocale = "";

		/** Check if any labels stored here */
		boolean isEmpty() {
			return ((mMMLTitle.length() + mMPPTitle.length() + mHeading
					.length() + mIntro.length() + mFeature1.length()
					+ mFeature2.length() + mFeature3.length() + mFeature4
					.length() + mDontShow.length() + mInstallNow.length() + mNotNow
					.length()) == 0);
		}
	}

	/** Default labels */
	private PageLabels mDefaultLabels = null;

	/**
	 * Sends the install page with the labels of the requested locale filled
	 * in.
	 */
	private void getPage1(final HandlerRequest request,
			final HandlerResponse response) throws IOException {
		String line;
		StringBuilder sb = new StringBuilder(128);
		StringBuilder responsePage = null;
		BufferedReader br = null;

		// With no l parameter, the labels loaded at init are used; a given locale goes through
		// parseLabels, which already falls back to the defaults, and the catch covers an I/O error
		// escaping it.
		String locale = request.getParameter(PARAM_LOCALE);
		PageLabels pl;
		if (locale == null) {
			pl = mDefaultLabels;
		} else {
			try {
				pl = parseLabels(locale);
			} catch (IOException e) {
				pl = mDefaultLabels;
			}
		}

		String realPath;
		try {
			// Wrapped in single quotes so the placeholder becomes a quoted value; this assigns
			// into pl, which may be the default set shared by all requests.
			pl.mInstallUrl = "'" + getInstallUrl() + "'";
			sb.append(INSTALL_PAGE);
			realPath = getHandlerContext().getAbsolutePath(sb.toString());

			// The plain page is preferred; only when it is absent is the same path with .gz
			// appended read through a GZIP stream.
			File loFile = new File(realPath);
			//try .gz
			if(!loFile.exists())
			{
				FileInputStream fis;
				sb.append(GZ_SUFFIX);
				realPath = getHandlerContext().getAbsolutePath(sb.toString());

				File gzFile = new File(realPath);
				if (!(gzFile.exists()))
					throw new IOException("File Not Found");

				fis = new FileInputStream(gzFile);
				GZIPInputStream gis = new GZIPInputStream(fis);
				InputStreamReader isr = new InputStreamReader(gis);
				br = new BufferedReader(isr);
			}
			else
				br = new BufferedReader(new FileReader(loFile));

			responsePage = new StringBuilder(4192);

			// readLine drops line terminators and nothing adds them back, so the page sent is the
			// template's lines joined without breaks.
			while ((line = br.readLine()) != null) {
				responsePage.append(processOutputLine(line, pl, pl.mLocale));
			}
			RespUtils.createSendMessage(response, responsePage.toString(),
					null, "text/html", 0);
		} catch (IOException e) {
			// Every failure, including a missing page or an error from getInstallUrl, leaves as
			// the same IOException, which handleGet turns into not found.
			throw new IOException("File not found");
		} catch (Exception e2) {
			throw new IOException("File not found");
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * Inserts labels into a page line
	 */
	private String processOutputLine(String line, PageLabels pl, String locale) {
		// Each tag is replaced in a fixed order on the text produced so far, so a label value that
		// itself contains a later tag would be replaced as well.
		String ret = line;
		String tmp = line;

		if (tmp.contains(__MC__MMLInstallJavascript)) {
			StringBuilder sb = new StringBuilder(128);
			// For locale fr this yields "../javascripts/ppi18n-fr.js?v=" followed by the current
			// time in milliseconds, quotes included, so the script URL differs on every request.
			sb.append("\"..").append(FILE_LOCALE_PREFIX)
					.append(locale).append(JS_SUFFIX).append("?v=")
					.append(System.currentTimeMillis()).append("\"");
			ret = tmp.replace(__MC__MMLInstallJavascript, sb.toString());
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallMMLTitle)) {
			ret = tmp.replace(__MC_MMLInstallMMLTitle, pl.mMMLTitle);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallMPPTitle)) {
			ret = tmp.replace(__MC_MMLInstallMPPTitle, pl.mMPPTitle);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallHeading)) {
			ret = tmp.replace(__MC_MMLInstallHeading, pl.mHeading);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallIntro)) {
			ret = tmp.replace(__MC_MMLInstallIntro, pl.mIntro);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallFeatureList1)) {
			ret = tmp.replace(__MC_MMLInstallFeatureList1, pl.mFeature1);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallFeatureList2)) {
			ret = tmp.replace(__MC_MMLInstallFeatureList2, pl.mFeature2);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallFeatureList3)) {
			ret = tmp.replace(__MC_MMLInstallFeatureList3, pl.mFeature3);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallFeatureList4)) {
			ret = tmp.replace(__MC_MMLInstallFeatureList4, pl.mFeature4);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallDontShow)) {
			ret = tmp.replace(__MC_MMLInstallDontShow, pl.mDontShow);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallInstallNow)) {
			ret = tmp.replace(__MC_MMLInstallInstallNow, pl.mInstallNow);
			tmp = ret;
		}
		if (tmp.contains(__MC_MMLInstallNotNow)) {
			ret = tmp.replace(__MC_MMLInstallNotNow, pl.mNotNow);
			tmp = ret;
		}
		if (tmp.contains(__MC_MML_INSTALL_EXE)) {
			ret = tmp.replace(__MC_MML_INSTALL_EXE, pl.mInstallUrl);
		}

		return ret;
	}

	/**
	 * Returns the virtual path of a local installer matching the configured
	 * pattern, or the configured install URL if none is found.
	 */
	private String getInstallUrl() throws Exception {
		Resources res = mContext.getResources();
		String exe = res.getString(R.string.CONF_MML_INSTALL_EXE_EXP);
		String[] paths = res.getStringArray(R.array.CONF_MML_EXE_PATHS);
		StringBuilder filepath = new StringBuilder(128);

		boolean found = false;

		// Directories are searched in configured order, and the first matching file ends both
		// loops.
		for (int i = 0; i < paths.length && !found; i++) {
			File targetPath = new File(paths[i]);
			// list returns null when the path is not a readable directory, and that entry is
			// simply skipped.
			String[] files = targetPath.list();
			if (files != null) {
				for (int j = 0; j < files.length && !found; j++) {
					// The configured string is a regular expression, and String.matches requires
					// it to match the whole file name, not just part of it.
					if (files[j].matches(exe)) {
						found = true;
						// The directory and file name are joined with no separator, so each
						// configured directory needs a trailing separator; for example, a/ plus
						// setup.exe gives a/setup.exe.
						filepath.append(paths[i]).append(files[j]);
					}
				}
			}
		}

		String ret;
		if (found) {
			// The absolute file path is mapped to a path under the handler context; with no match,
			// the configured URL is returned unchanged.
			ret = getHandlerContext().getVirtualPath(filepath.toString());
		} else {
			ret = res.getString(R.string.CONF_MML_INSTALL_URL);
		}
		return ret;
	}

	/**
	 * Tries the full locale, then the part before the first '_', each as a plain file and then as
	 * .gz. For example, "pt_BR" tries ppi18n-pt_BR.js and then ppi18n-pt.js. Stops at the first
	 * candidate that gives any label, and a read error just moves on to the next candidate. If
	 * none gives labels, the shared default set (or an empty set while it is not yet loaded) is
	 * returned with mLocale set to the default locale.
	 */
	private PageLabels parseLabels(String locale) throws IOException {
		
		PageLabels pl = new PageLabels();
		String line;
		String realPath;
		BufferedReader br = null;
		UnminifyFilterReader reader = null;
		
		InputStreamReader isr = null;
		
		//For gz files
		FileInputStream fis = null;
		GZIPInputStream gis = null;
		
		StringBuilder sb = new StringBuilder(128);
		String loc;
		// With no '_' in the locale, items[0] equals the whole locale, so the same candidate is
		// tried twice.
		String[] items = locale.split("_");
		List<String> locs = new ArrayList<String>();
		locs.add(locale);
		locs.add(items[0]);

		// Each candidate must resolve into the directory that holds the default English file.
		File localeDir = new File(getHandlerContext().getAbsolutePath(
				FILE_LOCALE_PREFIX + DEFAULT_LOCALE + JS_SUFFIX)).getParentFile();

		for (Iterator<String> it = locs.iterator(); it.hasNext()
				&& pl.isEmpty();) {
			loc = it.next();
			sb.setLength(0);
			sb.append(FILE_LOCALE_PREFIX).append(loc).append(JS_SUFFIX);
			realPath = getHandlerContext().getAbsolutePath(sb.toString());

			File loFile = new File(realPath);
			try {
				// Canonical paths are compared, so a locale such as ../x, which resolves outside
				// that directory, is skipped like a missing file.
				if (!isInDirectory(loFile, localeDir))
					throw new IOException("File Not Found");
				if (loFile.exists()) {
					FileReader fr = new FileReader(loFile);
					// UnminifyFilterReader inserts a line break after each ';', so a minified file
					// with many var statements on one line reaches processLocaleLine one statement
					// per line.
					reader = new UnminifyFilterReader(fr);
					br = new BufferedReader(reader);
				} else {
					//try gz
					sb.append(GZ_SUFFIX);
					realPath = getHandlerContext().getAbsolutePath(sb.toString());
					File gzFile = new File(realPath);
					if (!isInDirectory(gzFile, localeDir) || !gzFile.exists())
						throw new IOException("File Not Found");
					fis = new FileInputStream(gzFile);
					gis = new GZIPInputStream(fis);
					isr = new InputStreamReader(gis);
					reader = new UnminifyFilterReader(isr);
					br = new BufferedReader(reader);
				}
				while ((line = br.readLine()) != null) {
					processLocaleLine(line, pl);
				}
				// Did we have anything?
				if (!pl.isEmpty()) {
					// Records the locale that actually supplied labels, so getPage1 requests the
					// matching script, for example pt instead of pt_BR.
					pl.mLocale = loc;
				}
			} catch (IOException e) {
				// XXX log error
			} finally {
				if (br != null) {
					br.close();
				}
				if(reader != null)
					reader.close();
				if(isr != null)
					isr.close();
				if(gis != null)
					gis.close();
				if(fis != null)
					fis.close();	
			}
		}
		if (pl.isEmpty()) {
			if (mDefaultLabels != null) {
				pl = mDefaultLabels;
			}
			pl.mLocale = DEFAULT_LOCALE;
		}
		return pl;
	}

	/**
	 * Checks that the file lies directly in the given directory.
	 */
	private static boolean isInDirectory(File file, File dir) throws IOException {
		// A null dir, which comes from a path with no parent, rejects every file.
		if (dir == null) {
			return false;
		}
		// The canonical form resolves '..' segments and links, and only the direct parent is
		// compared, so files in subdirectories are rejected too.
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	/**
	 * Reads a label variable from the line into the labels
	 * 
	 * @param line
	 * @param pl
	 */
	private void processLocaleLine(String line, PageLabels pl) {
		// find allows text before var and uses only the first match on the line.
		Matcher matcher = mVarExpPattern.matcher(line);
		if (matcher.find()) {
			// This pattern always has two groups, so the check passes whenever find succeeds.
			if (matcher.groupCount() == 2) {
				String var = matcher.group(1);
				String value = (matcher.group(2) == null) ? "" : matcher
						.group(2);

				// Names not listed here are ignored, and a repeated name overwrites the earlier
				// value.
				if (pp_i18n_MMLInstallMMLTitle.equals(var)) {
					pl.mMMLTitle = value;
				} else if (pp_i18n_MMLInstallMPPTitle.equals(var)) {
					pl.mMPPTitle = value;
				} else if (pp_i18n_MMLInstallMMLHeading.equals(var)) {
					pl.mHeading = value;
				} else if (pp_i18n_MMLInstallIntro.equals(var)) {
					pl.mIntro = value;
				} else if (pp_i18n_MMLInstallFeatureList1.equals(var)) {
					pl.mFeature1 = value;
				} else if (pp_i18n_MMLInstallFeatureList2.equals(var)) {
					pl.mFeature2 = value;
				} else if (pp_i18n_MMLInstallFeatureList3.equals(var)) {
					pl.mFeature3 = value;
				} else if (pp_i18n_MMLInstallFeatureList4.equals(var)) {
					pl.mFeature4 = value;
				} else if (pp_i18n_MMLInstallDontShow.equals(var)) {
					pl.mDontShow = value;
				} else if (pp_i18n_MMLInstallInstallNow.equals(var)) {
					pl.mInstallNow = value;
				} else if (pp_i18n_MMLInstallNotNow.equals(var)) {
					pl.mNotNow = value;
				}
			}
		}
	}
}
