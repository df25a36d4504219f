/*
 * Stand-in for the old ads SDK (com.google.ads.AdRequest). Ad services are not rebuilt here:
 * a request carries nothing.
 */
package com.google.ads;

/**
 * The SDK class takes keywords and test devices; this one has no members.
 */
public class AdRequest {
}
