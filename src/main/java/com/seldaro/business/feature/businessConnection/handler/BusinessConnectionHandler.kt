/*
 * Implements IBusinessConnectionHandler with no members of its own.
 */
package com.seldaro.business.feature.businessConnection.handler

class BusinessConnectionHandler : IBusinessConnectionHandler
