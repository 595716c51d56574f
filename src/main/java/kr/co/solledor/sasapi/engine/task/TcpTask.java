/*
 * Declares a class with no members.
 */
package kr.co.solledor.sasapi.engine.task;

public class TcpTask {
}
