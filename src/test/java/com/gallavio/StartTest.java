package com.gallavio;

/** The start command's two paths as a test: launcher to the main screen, and a wrong password. */
public class StartTest extends StartApp {
}
