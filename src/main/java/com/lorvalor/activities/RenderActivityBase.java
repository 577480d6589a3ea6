/*
 * Empty AppCompatActivity subclass whose constructor only calls the superclass constructor.
 */
package com.lorvalor.activities;

import androidx.appcompat.app.AppCompatActivity;

public class RenderActivityBase extends AppCompatActivity {

    public RenderActivityBase()
    {
        super();
    }
}
