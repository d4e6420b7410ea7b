/* Stand-in for the native game built on cocos2d-x: an empty library, so that
 * System.loadLibrary("cocos2dcpp") succeeds. */
