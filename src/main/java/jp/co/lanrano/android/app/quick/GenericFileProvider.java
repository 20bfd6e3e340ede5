/*
 * Subclass of the AndroidX FileProvider with no added behaviour.
 */
package jp.co.lanrano.android.app.quick;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
