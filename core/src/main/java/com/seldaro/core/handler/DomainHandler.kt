package com.seldaro.core.handler

/** Base of the domain handlers that hold the rules of a view model of type [VM]. */
abstract class DomainHandler<VM>
