/*
 * Stand-in for the app's image remote screen (ui/ImageController.kt, issue [screens]'s; delete
 * this when that file joins the build): the class the session opens for images.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import androidx.appcompat.app.AppCompatActivity;

public class ImageController extends AppCompatActivity {
}
