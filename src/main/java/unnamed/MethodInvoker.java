/*
 * Calls a public method by name on a fixed target object through reflection, passing one argument,
 * on the Swing event dispatch thread. On that thread the method is called directly; from any other
 * thread invoke blocks in invokeAndWait and then sleeps 100 ms. Lookup and call failures are
 * printed or dropped and are never thrown to the caller.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

public final class MethodInvoker {
	// calls the named method on the target, on the event dispatch thread
	public final void invoke(String methodName, Class parameterTypes[], Object obj) {
		Object argArray[] = { obj };
		Class types[] = parameterTypes;
		String name = methodName;
		MethodInvoker methodinvoker = this;
		try {
			// getMethod finds only public methods, inherited ones included, whose parameter types
			// match exactly.
			final Method method = methodinvoker.targetClass.getMethod(name, types);
			final Object args[] = argArray;
			if (SwingUtilities.isEventDispatchThread()) {
				invokeMethod(method, methodinvoker.target, args);
				return;
			}
			SwingUtilities.invokeAndWait(new Runnable() {

				public final void run() {
					// When obj is null and the method takes no parameters, no argument array is
					// passed, so a parameterless method can be called.
					if (args == null || args[0] == null && method.getParameterTypes().length == 0)
						MethodInvoker.dispatch(MethodInvoker.this, method, target, null);
					else
						MethodInvoker.dispatch(MethodInvoker.this, method, target, args);
				}
			});
			// Each call from outside the dispatch thread holds the caller for another 100 ms after
			// the method returns.
			Thread.sleep(100L);
		} catch (NoSuchMethodException nosuchmethodexception) {
			System.out.println(nosuchmethodexception);
		} catch (IllegalArgumentException illegalargumentexception) {
			System.out.println(illegalargumentexception);
		} catch (InterruptedException interruptedexception) {
			System.out.println(interruptedexception);
		} catch (InvocationTargetException invocationtargetexception) {
		}
	}

	private static void invokeMethod(Method method, Object obj, Object args[]) {
		try {
			method.invoke(obj, args);
		} catch (IllegalAccessException illegalaccessexception) {
			System.out.println(illegalaccessexception);
		} catch (InvocationTargetException invocationtargetexception) {
		} catch (IllegalArgumentException illegalargumentexception) {
			System.out.println(illegalargumentexception);
		}
	}

	public MethodInvoker(Object obj) {
		target = obj;
		// obj must not be null; its runtime class is looked up once and used for every method
		// lookup.
		targetClass = obj.getClass();
	}

	private Class targetClass;
	Object target;

	static void dispatch(MethodInvoker methodinvoker, Method method, Object obj, Object args[]) {
		invokeMethod(method, obj, args);
	}
}
