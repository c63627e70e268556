package com.platform.epoch;

/**
 * Declares no fields or methods, so it has no behavior of its own.
 */
public final class EpochCustomNotificationService$$ExternalSyntheticApiModelOutline1 {
}
