// Stand-in for com.crashlytics.android.answers.Answers (Answers kit of the Fabric SDK, not served
// on Maven Central): a kit that sends no analytics anywhere. Plain stand-in.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * Has no getInstance or logCustom, unlike the real Answers kit.
 */
public class Answers extends Kit {
}
