/*
 * An empty final class with no members.
 */
package com.caltatro.musictube;

public final class RateDialogs
{
}
