package com.weltadex.dash.actclient;

/**
 * Type that ActAPI.setActConfig / getActConfig exchange with the engine; this app calls neither.
 */
public class ActConfig {
}
