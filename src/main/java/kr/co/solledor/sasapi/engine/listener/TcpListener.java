package kr.co.solledor.sasapi.engine.listener;

public class TcpListener {
}
