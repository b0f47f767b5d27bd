/*
 * Maps 38 sound names to their raw resource id, a gain and a loop flag in one static table.
 */
package com.tornelin.tv;

/**
 * Each row is { name, raw-resource id, gain, loops }.
 */
final class SoundTable {

    /**
     * Private, so the class is never instantiated; it exists only to hold the static ALL table.
     */
    private SoundTable() {}

    /**
     * Rows are Object[], so every cell is boxed and must be cast back by column: String, Integer,
     * Float, Boolean. Each name matches the R.raw field it pairs with, for example "sfx_click"
     * with R.raw.sfx_click. The 18 one-shot rows come first and the 20 looping rows follow. Gains
     * run from 0.01574 (sfx_roll) to 0.41280 (sfx_sting). The ids are copied from R.raw when this
     * class initializes, because those fields are not final constants.
     */
    static final Object[][] ALL = {
        { "sfx_click", R.raw.sfx_click, 0.18833f, false },
        { "sfx_click_heavy", R.raw.sfx_click_heavy, 0.04194f, false },
        { "sfx_error", R.raw.sfx_error, 0.02758f, false },
        { "sfx_degauss", R.raw.sfx_degauss, 0.37083f, false },
        { "sfx_power_off", R.raw.sfx_power_off, 0.10487f, false },
        { "sfx_fanfare", R.raw.sfx_fanfare, 0.04014f, false },
        { "sfx_clack", R.raw.sfx_clack, 0.08949f, false },
        { "sfx_buzz", R.raw.sfx_buzz, 0.04263f, false },
        { "sfx_sting", R.raw.sfx_sting, 0.41280f, false },
        { "sfx_crash", R.raw.sfx_crash, 0.39137f, false },
        { "sfx_sad_trombone", R.raw.sfx_sad_trombone, 0.06549f, false },
        { "sfx_rattle", R.raw.sfx_rattle, 0.06063f, false },
        { "sfx_drumroll", R.raw.sfx_drumroll, 0.05001f, false },
        { "sfx_roll", R.raw.sfx_roll, 0.01574f, false },
        { "sfx_applause", R.raw.sfx_applause, 0.03399f, false },
        { "sfx_applause_long", R.raw.sfx_applause_long, 0.02589f, false },
        { "intro_80s", R.raw.intro_80s, 0.26282f, false },
        { "intro_modern", R.raw.intro_modern, 0.11818f, false },
        { "tv_static", R.raw.tv_static, 0.18221f, true },
        { "amb_crowd", R.raw.amb_crowd, 0.02580f, true },
        { "mus_guide", R.raw.mus_guide, 0.22912f, true },
        { "mus_show_084", R.raw.mus_show_084, 0.13489f, true },
        { "mus_show_088", R.raw.mus_show_088, 0.13207f, true },
        { "mus_show_092", R.raw.mus_show_092, 0.13029f, true },
        { "mus_show_096", R.raw.mus_show_096, 0.13457f, true },
        { "mus_show_100", R.raw.mus_show_100, 0.12956f, true },
        { "mus_show_104", R.raw.mus_show_104, 0.13462f, true },
        { "mus_show_108", R.raw.mus_show_108, 0.13152f, true },
        { "mus_show_118", R.raw.mus_show_118, 0.12912f, true },
        { "mus_show_124", R.raw.mus_show_124, 0.12767f, true },
        { "mus_show_142", R.raw.mus_show_142, 0.13214f, true },
        { "night_brown", R.raw.night_brown, 0.26914f, true },
        { "night_rain", R.raw.night_rain, 0.18345f, true },
        { "night_ocean", R.raw.night_ocean, 0.27352f, true },
        { "night_fan", R.raw.night_fan, 0.27568f, true },
        { "night_crickets", R.raw.night_crickets, 0.06070f, true },
        { "night_fire", R.raw.night_fire, 0.25217f, true },
        { "night_static", R.raw.night_static, 0.18999f, true },
    };
}
