package com.mivorio.dev677517.app724106;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(GlideBuilder builder)
	{
		// PREFER_ARGB_8888 asks for 32-bit bitmaps with an alpha channel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
