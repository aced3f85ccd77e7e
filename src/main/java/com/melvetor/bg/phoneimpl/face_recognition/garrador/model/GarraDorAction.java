/*
 * Serializable holder pairing an integer action code with a name string; @Keep keeps the class
 * from being stripped or renamed by code shrinking, and the no-arg constructor plus setters let it
 * be filled field by field.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador.model;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class GarraDorAction implements Serializable {
    private int action;
    private String actionName;

    public GarraDorAction(int action, String actionName) {
        this.action = action;
        this.actionName = actionName;
    }

    public GarraDorAction() {

    }

    public int getAction() {
        return action;
    }

    public String getActionName() {
        return actionName;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

}
