/*
 * Stand-in for the app's embedded PHP library (libphp5embed.so), which can't be had.
 * It is empty: the app only loads it before libkkyh.so.
 */
