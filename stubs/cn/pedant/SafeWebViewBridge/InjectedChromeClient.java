package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for SafeWebViewBridge's InjectedChromeClient: gives the page window.&lt;name&gt;, one
 * function per public static method of the class whose first parameter is a WebView. A call goes
 * to the app through prompt() as {"bridge":name,"method":..,"args":[..]}; the method with that name
 * and argument count is run with the WebView first, and its return value is prompt()'s answer.
 */
public class InjectedChromeClient extends WebChromeClient {
	private final String name;
	private final Class<?> cls;
	private final String script;

	public InjectedChromeClient(String name, Class<?> cls) {
		this.name = name;
		this.cls = cls;
		Set<String> names = new LinkedHashSet<String>();
		for (Method m : cls.getMethods()) {
			if (exposed(m)) {
				names.add(m.getName());
			}
		}
		StringBuilder js = new StringBuilder("javascript:if(!window." + name + "){var b={};");
		for (String method : names) {
			js.append("b.").append(method).append("=function(){return prompt(JSON.stringify({bridge:'")
					.append(name).append("',method:'").append(method)
					.append("',args:Array.prototype.slice.call(arguments)}));};");
		}
		script = js.append("window.").append(name).append("=b;}").toString();
	}

	private static boolean exposed(Method m) {
		Class<?>[] types = m.getParameterTypes();
		return m.getModifiers() == (Modifier.PUBLIC | Modifier.STATIC) && types.length > 0 && types[0] == WebView.class;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The library injects the script once per page, after progress passes 25. This stub
		// reloads it on every update from 25 up and relies on the script's own window check to
		// skip repeats.
		if (newProgress >= 25) {
			view.loadUrl(script);
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		JSONObject call;
		try {
			call = new JSONObject(message);
		} catch (Exception e) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		if (!name.equals(call.optString("bridge"))) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		try {
			Object answer = invoke(view, call.getString("method"), call.getJSONArray("args"));
			// The library wraps each answer in JSON with a code and a result. This stub confirms
			// the bare toString() text, and it confirms null as an empty string.
			result.confirm(answer == null ? "" : answer.toString());
		} catch (Exception e) {
			result.cancel();
		}
		return true;
	}

	private Object invoke(WebView view, String methodName, JSONArray args) throws Exception {
		for (Method m : cls.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!exposed(m) || !m.getName().equals(methodName) || types.length != args.length() + 1) {
				continue;
			}
			Object[] values = new Object[types.length];
			values[0] = view;
			for (int i = 1; i < types.length; i++) {
				values[i] = convert(args.get(i - 1), types[i]);
			}
			return m.invoke(null, values);
		}
		throw new NoSuchMethodException(methodName);
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return ((Number) value).intValue();
		}
		if (type == String.class) {
			return value.toString();
		}
		return value;
	}
}
