/*
 * Declares an empty public class with no fields or methods.
 */
package com.alreno.filtercamera.ForShareActivity;

public class ShareFilterState{
}
