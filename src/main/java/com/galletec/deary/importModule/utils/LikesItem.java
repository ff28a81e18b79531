package com.galletec.deary.importModule.utils;

/**
 * A like listed on an Instagram message. Nothing reads its members.
 */
public class LikesItem {
}
