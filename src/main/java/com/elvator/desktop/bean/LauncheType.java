/*
 * Desktop entry kinds that LaunchItem switches on for launching and icons.
 */
package com.elvator.desktop.bean;

public enum LauncheType {
    App,
    Folder,
    ShorCut
}
