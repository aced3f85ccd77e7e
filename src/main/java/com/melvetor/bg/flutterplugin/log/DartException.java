/*
 * Turns a deserialized Dart error record into a Java Throwable. The record's exception text
 * becomes the message, and each Dart frame becomes one StackTraceElement in the same order, so
 * standard Java trace handling can report it.
 */
package com.melvetor.bg.flutterplugin.log;

import com.melvetor.bg.flutterplugin.log.bean.DartExceptionBean;

import java.util.List;

public class DartException extends Throwable{
    public DartException(DartExceptionBean dartExceptionBean) {
        super(dartExceptionBean.getException());
        List<DartExceptionBean.DartExceptionModelStackFrame> stackFrames = dartExceptionBean.getStackFrames();
        StackTraceElement[] stackTraceElements = new StackTraceElement[stackFrames.size()];

        for (int i = 0; i < stackFrames.size(); i++) {
            DartExceptionBean.DartExceptionModelStackFrame stackFrame = stackFrames.get(i);

            String className = stackFrame.getClassName();
            String methodName = stackFrame.getMethod();
            // The location is built as scheme:package/path, so scheme "package", package "app" and
            // path "main.dart" give "package:app/main.dart".
            String fileName = String.format("%s:%s/%s", stackFrame.getPackageScheme(), stackFrame.getPackageName(), stackFrame.getPackagePath());
            int lineNumber = stackFrame.getLine();

            stackTraceElements[i] = new StackTraceElement(className, methodName, fileName, lineNumber);
        }

        // Replaces the trace captured at construction, which would point at this converter rather
        // than at the Dart code.
        setStackTrace(stackTraceElements);
    }
}
