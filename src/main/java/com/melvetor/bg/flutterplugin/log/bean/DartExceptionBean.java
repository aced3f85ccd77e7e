/*
 * Holds a Dart error as an exception string plus an ordered list of stack frames, for Gson to fill
 * from serialized data. DartException reads the exception text as its message. From each frame it
 * reads only the class name, method, package scheme, package name, package path and line. @Keep
 * stops code shrinking from renaming these fields, which would break name-based JSON mapping.
 */
package com.melvetor.bg.flutterplugin.log.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class DartExceptionBean implements Serializable {
  String exception;
  /**
   * Must be non-null before this bean is passed to DartException, which calls size() on it.
   */
  List<DartExceptionModelStackFrame> stackFrames;

  public String getException() {
    return exception;
  }

  public void setException(String exception) {
    this.exception = exception;
  }

  public List<DartExceptionModelStackFrame> getStackFrames() {
    return stackFrames;
  }

  public void setStackFrames(List<DartExceptionModelStackFrame> stackFrames) {
    this.stackFrames = stackFrames;
  }

  /**
   * One Dart frame. Column, number and the constructor flag are carried here but do not appear in
   * the Java trace.
   */
  public static class DartExceptionModelStackFrame implements Serializable {
    private String className;
    private String method;
    private int number;
    /**
     * Maps the JSON key "package", which cannot be a Java field name because it is a reserved
     * word.
     */
    @SerializedName("package")
    private String packageName;
    private int column;
    private int line;
    private String packagePath;
    private String packageScheme;
    private boolean isConstructor;

    public boolean isConstructor() {
      return isConstructor;
    }

    public void setConstructor(boolean constructor) {
      isConstructor = constructor;
    }

    public int getColumn() {
      return column;
    }

    public void setColumn(int column) {
      this.column = column;
    }

    public int getLine() {
      return line;
    }

    public void setLine(int line) {
      this.line = line;
    }

    public String getClassName() {
      return className;
    }

    public void setClassName(String className) {
      this.className = className;
    }

    public String getMethod() {
      return method;
    }

    public void setMethod(String method) {
      this.method = method;
    }

    public int getNumber() {
      return number;
    }

    public void setNumber(int number) {
      this.number = number;
    }

    public String getPackageName() {
      return packageName;
    }

    public void setPackageName(String packageName) {
      this.packageName = packageName;
    }

    public String getPackagePath() {
      return packagePath;
    }

    public void setPackagePath(String packagePath) {
      this.packagePath = packagePath;
    }

    public String getPackageScheme() {
      return packageScheme;
    }

    public void setPackageScheme(String packageScheme) {
      this.packageScheme = packageScheme;
    }
  }
}
