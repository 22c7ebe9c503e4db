/*
 * Wraps the Rhino engine around a single scope shared by every evaluation. init must run first: it
 * creates the standard objects and publishes the host object under ScriptHost.interfaceName.
 * Scripts loaded later and calls made later all see the functions defined in that scope.
 * callFunction builds a call statement as text and sends it through execJavascript. The JSON
 * helpers convert between strings and script objects inside the same scope. Each method enters a
 * Rhino Context for its work and exits it afterwards.
 */
package com.brivorix.formengine;

import android.util.Log;

import com.brivorix.Utilities;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Provides a less cumbersome interface to the Rhino scripting engine.
 */
public class ScriptEngine {

    private static final String SOURCE_NAME = "script";
    private static final String TAG = ScriptEngine.class.getSimpleName();

    /**
     * Utility class for building function call statements.
     */
    private class FunctionCallBuilder {

        private StringBuilder builder = new StringBuilder();

        public void open(String function) {

            builder.append(function).append("(");
        }

        /**
         * Adds a comma before every parameter after index 0, so indexes must start at 0.
         * Parameters go in through their string form without quoting: open("f"), then 1 and "a",
         * then close() gives f(1,a);.
         */
        public void appendParam(int index, Object param) {
            if (index > 0) builder.append(",");
            builder.append(param);
        }

        public void close() {

            builder.append(");");
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }

    /**
     * Created by init and shared by every later evaluation. It stays null until init sets it.
     */
    private ScriptableObject scope = null;

    /**
     * Initializes the engine prior to evaluating any scripts.
     * @param hostInterface ScriptHost object exposed to scripts as "host"
     * @throws Exception
     */
    public void init(ScriptHost hostInterface) throws Exception {
        // enter binds a Rhino context to the current thread. The exit in finally releases it even
        // when setup fails.
        Context cx = Context.enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, ScriptHost.interfaceName, Context.javaToJS(hostInterface, scope));
        } catch (Exception e) {
            // Setup errors are logged, not rethrown, so scope can still be null and loadScript
            // will then throw.
            Log.e(TAG, e.getMessage());
        } finally {
            Context.exit();
        }
    }

    public void loadScript(String filename) throws Exception {
        if (scope == null)
            throw new Exception("Call init() before calling loadScript()");

        String script = Utilities.readFile(filename);
        execJavascript(script);
    }

    /**
     * Evaluates JavaScript statements in the engine scope. Construct a sequence of calls manually
     * and call this method when possible, rather than repeatedly calling {@link #callFunction}.
     * @param js    Javascript statements
     */
    public void execJavascript(String js) {

        Context cx = Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
        // Android cannot load.
        cx.setOptimizationLevel(-1);

        try {
            cx.evaluateString(scope, js, SOURCE_NAME, 1, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls the function without passing parameters. Use {@link #callFunction(String, Object...)}
     * to call a function with parameter(s).
     *
     * @param function	name of the function to call
     */
    public void callFunction(String function) {
        // The cast makes the varargs array itself null, which the other overload checks for,
        // giving "function();".
        callFunction(function, (Object[])null);
    }

    /**
     * Constructs the appropriate function call statement and evaluates it immediately.
     *
     * @param function  name of the function to call
     * @param params    parameters, appended to the call as their string form
     */
    public void callFunction(String function, Object... params) {

        FunctionCallBuilder fn = new FunctionCallBuilder();
        fn.open(function);
        if (params != null) {
            for (int i = 0; i < params.length; i++)
                fn.appendParam(i, params[i]);
        }
        fn.close();
        // Example: callFunction("onChange", json) evaluates onChange(<json text>);, so the JSON
        // text becomes an object literal argument.
        execJavascript(fn.toString());
    }

    /**
     * Serializes the object using the JSON notation.
     * @param obj
     * @return String
     */
    public String stringifyJSON(Object obj) {

        Context cx = Context.enter();
        // Runs Rhino's JSON.stringify with no replacer and no indentation.
        String json = (String)NativeJSON.stringify(cx, this.scope, obj, null, null);
        Context.exit();
        return json;
    }

    public NativeObject parseJSON(String source) {

        Context cx = Context.enter();
        // The reviver gets (key, value) and returns the value, leaving it unchanged. The cast
        // means the source must be a JSON object, not an array or a primitive.
        NativeObject jsonObj = (NativeObject)NativeJSON.parse(cx, scope, source, new Callable() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return args[1];
                }
            });
        Context.exit();
        return jsonObj;
    }
}
