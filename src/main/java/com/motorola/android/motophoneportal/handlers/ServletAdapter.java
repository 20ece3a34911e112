package com.motorola.android.motophoneportal.handlers;

import com.motorola.android.motophoneportal.servlets.messaging.MessageBase;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a handler's request and response to the message classes that SmsHandler, CallLogHandler
 * and MobileInboxHandler share with the servlets (servlets/messaging/Sms, servlets/calllog/CallLog
 * and servlets/mobileinbox/MobileInbox). Each servlet call goes to the HandlerRequest or
 * HandlerResponse method of the same name; one that the handler API lacks throws.
 */
public final class ServletAdapter implements InvocationHandler {
	private final Object mTarget;

	private ServletAdapter(Object target) {
		mTarget = target;
	}

	public static HttpServletRequest request(HandlerRequest req) {
		return (HttpServletRequest) wrap(HttpServletRequest.class, req);
	}

	/**
	 * Runs the message command of the request, as the servlets do.
	 */
	public static int handleRequest(MessageBase msg, HandlerRequest req, HandlerResponse resp,
			byte method, Object param) throws HandlerException, IOException {
		try {
			return msg.handleRequest(request(req),
					(HttpServletResponse) wrap(HttpServletResponse.class, resp), method, param, true);
		} catch (ServletException e) {
			throw new HandlerException(e);
		}
	}

	private static Object wrap(Class<?> type, Object target) {
		return Proxy.newProxyInstance(ServletAdapter.class.getClassLoader(),
				new Class<?>[] { type }, new ServletAdapter(target));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return mTarget.getClass().getMethod(method.getName(), method.getParameterTypes())
					.invoke(mTarget, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
