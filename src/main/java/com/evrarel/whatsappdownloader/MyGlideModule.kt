/*
 * Marks the app-wide Glide module that Glide's annotation processor looks for.
 */
package com.evrarel.whatsappdownloader

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideModule: AppGlideModule()
