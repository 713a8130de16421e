package com.norvario.core.models

import java.io.Serializable

/** A detail button of a feature. */
class SingleDetailButton : Serializable

/** One of a feature's detail buttons. */
class DetailButtonsArrayItem : Serializable
