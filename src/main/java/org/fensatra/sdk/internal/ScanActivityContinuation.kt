package org.fensatra.sdk.internal
