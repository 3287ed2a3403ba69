/*
 * Creates the ArfAppException implementation that matches the process-wide library choice in
 * ArfLibTypeSetter. That field is read afresh on every call, so changing it affects only later
 * calls. Each overload forwards its arguments to the constructor of the chosen class with the same
 * parameters.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.arf.gson.ArfAppExceptionGSON;
import com.dorratra.introscope.agent.arf.internal.ArfAppExceptionInternal;

public class ArfAppExceptionFactory {

	/**
	 * Returns a new object on every call; nothing is cached.
	 */
	public static ArfAppException getInstance() throws Exception {
            ArfAppException exc = null;
            switch (ArfLibTypeSetter.type) {
            case INTERNAL:
                exc = new ArfAppExceptionInternal();
                break;
            case GSON:
                exc = new ArfAppExceptionGSON();
                break;
            // Any library type other than these two is rejected with an ArfException, and all
            // three overloads do the same.
            default:
                throw new ArfException("Incorrect Library Type Exception");
            }
            return exc;
        }

        public static ArfAppException getInstance(String message) throws Exception {
            ArfAppException exc = null;
            switch (ArfLibTypeSetter.type) {
            case INTERNAL:
                exc = new ArfAppExceptionInternal(message);
                break;
            case GSON:
                exc = new ArfAppExceptionGSON(message);
                break;
            default:
                throw new ArfException("Incorrect Library Type Exception");
            }
            return exc;
        }

        public static ArfAppException getInstance(String cls, String message) throws Exception {
            ArfAppException exc = null;
            switch (ArfLibTypeSetter.type) {
            case INTERNAL:
                exc = new ArfAppExceptionInternal(cls, message);
                break;
            case GSON:
                exc = new ArfAppExceptionGSON(cls, message);
                break;
            default:
                throw new ArfException("Incorrect Library Type Exception");
            }
            return exc;
        }

}
