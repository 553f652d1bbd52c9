// placeholder: replaced by the audio helper's AudioService
package com.sytabex.musikpopsunda;

public class AudioService { public enum PlaybackState { Playing, Paused, Stopped, Preparing } }
