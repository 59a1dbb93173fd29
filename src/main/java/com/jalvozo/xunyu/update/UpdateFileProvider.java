/*
 * Declares an empty subclass of the AndroidX FileProvider, so it behaves exactly like
 * FileProvider.
 */
package com.jalvozo.xunyu.update;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
