/*
 * Three steps that DataHelper runs in order: start, then doWork, then end.
 */
package jp.co.melsalor.salonapps.common;

public interface CallBack {

    void start();

    void doWork();

    void end();
}
