/*
 * Extends Application without adding any fields or methods.
 */
package com.calmemex.gorebate;

import android.app.Application;

public class GoRebate extends Application 
{
}
