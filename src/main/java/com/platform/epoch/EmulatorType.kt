package com.platform.epoch

/**
 * EmulatorType
 *
 * 감지된 애뮬레이터 종류를 나타내기 위한 열거형
 *
 * @property value 애뮬레이터 종류 값
 */
enum class EmulatorType(val value: Int) {
    None(0), // 미감지
    BlueStacks(1),
    Nox(2),
    MEmu(3),
    LDPlayer(4),
    Andy(5),
    Genymotion(6),
    Droid4X(7),
    KOPlayer(8),
    Etc(999); // 미정의 애뮬레이터

    companion object {
        /**
         * 값으로 애뮬레이터 타입을 반환합니다.
         *
         * @param value 애뮬레이터 타입 값
         * @return 애뮬레이터 타입
         */
        fun valueOf(value: Int): EmulatorType {
            // Unlisted values map to None, not Etc, so an unknown detector code reads as
            // undetected.
            return values().firstOrNull { it.value == value } ?: None
        }
    }
}
