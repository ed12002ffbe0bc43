package com.renritor.jdbc.upd.protocol;

/**
 * UPD 프로토콜 상의 값 래퍼 객체를 나타내는 마커 인터페이스.
 */
public interface UPDValue {
}
