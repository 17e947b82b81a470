/*
 * Registers the business feature's handlers, network clients, repositories and attendance view
 * models in a Koin module so the rest of the app can obtain them from the container. Most entries
 * are lazily created singletons that also carry a bind to an interface, so callers can request the
 * interface and receive the same instance as the concrete class. Each repository is passed through
 * clearOnTenantSwitch with a lambda that calls clear(). No definition here takes constructor
 * arguments, so none depends on another being declared first.
 */
package com.seldaro.business.di

import com.seldaro.business.feature.analytics.network.BusinessAnalyticsNetwork
import com.seldaro.business.feature.analytics.network.IBusinessAnalyticsNetwork
import com.seldaro.business.feature.attendance.handler.AttendanceHandler
import com.seldaro.business.feature.attendance.viewModel.AttendanceViewModel
import com.seldaro.business.feature.attendance.viewModel.ShiftViewModel
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.handler.IBusinessHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.business.feature.business.network.IBusinessNetwork
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.business.feature.business.repository.IBusinessRepository
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.business.feature.businessConfig.handler.IBusinessConfigHandler
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.network.IBusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.repository.BusinessConfigRepository
import com.seldaro.business.feature.businessConfig.repository.IBusinessConfigRepository
import com.seldaro.business.feature.businessConnection.handler.BusinessConnectionHandler
import com.seldaro.business.feature.businessConnection.handler.IBusinessConnectionHandler
import com.seldaro.business.feature.businessConnection.network.BusinessConnectionNetwork
import com.seldaro.business.feature.businessConnection.network.IBusinessConnectionNetwork
import com.seldaro.business.feature.businessConnection.repository.BusinessConnectionRepository
import com.seldaro.business.feature.businessConnection.repository.IBusinessConnectionRepository
import com.seldaro.business.feature.businessStore.handler.BusinessStoreHandler
import com.seldaro.business.feature.businessStore.handler.IBusinessStoreHandler
import com.seldaro.business.feature.businessStore.network.BusinessStoreNetworkHandler
import com.seldaro.business.feature.businessStore.network.IBusinessStoreNetworkHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.businessStore.repository.IBusinessStoreRepository
import com.seldaro.business.feature.businessType.handler.BusinessTypeHandler
import com.seldaro.business.feature.businessType.handler.IBusinessTypeHandler
import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.business.feature.businessType.network.IBusinessTypeNetwork
import com.seldaro.business.feature.businessType.repository.BusinessTypeRepository
import com.seldaro.business.feature.businessType.repository.IBusinessTypeRepository
import com.seldaro.business.feature.customer.handler.CustomerHandler
import com.seldaro.business.feature.customer.handler.ICustomerHandler
import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.business.feature.customer.network.ICustomerNetwork
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.business.feature.customer.repository.ICustomerRepository
import com.seldaro.business.feature.employee.handler.EmployeeHandler
import com.seldaro.business.feature.employee.handler.IEmployeeHandler
import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.business.feature.employee.network.IEmployeeNetwork
import com.seldaro.business.feature.employee.network.IJobRoleNetwork
import com.seldaro.business.feature.employee.network.JobRoleNetwork
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.business.feature.employee.repository.IEmployeeRepository
import com.seldaro.business.feature.vendor.network.VendorNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The module has no effect until it is loaded through startKoin or loadKoinModules; requesting any
 * of these types before that fails with a missing definition error.
 */
val businessModule = module {
    // single keeps one instance per Koin container, built on the first request; bind adds
    // IBusinessHandler as a second key for that same instance, so both BusinessHandler and
    // IBusinessHandler resolve to one object.
    single {
        BusinessHandler()
    }.bind(IBusinessHandler::class)
    single {
        BusinessNetwork()
    }.bind(IBusinessNetwork::class)
    single {
        // Koin stores whatever this expression evaluates to and casts it to IBusinessRepository on
        // lookup, so clearOnTenantSwitch must return the repository for the binding to work; the
        // lambda given to it calls clear().
        BusinessRepository().clearOnTenantSwitch { clear() }
    }.bind(IBusinessRepository::class)

    single {
        BusinessConfigHandler()
    }.bind(IBusinessConfigHandler::class)
    single {
        BusinessConfigNetwork()
    }.bind(IBusinessConfigNetwork::class)
    single {
        BusinessConfigRepository().clearOnTenantSwitch { clear() }
    }.bind(IBusinessConfigRepository::class)

    single {
        BusinessConnectionRepository().clearOnTenantSwitch { clear() }
    }.bind(IBusinessConnectionRepository::class)
    // The one-line entries follow the same singleton-plus-interface pattern as the longer blocks
    // above, only written compactly.
    single { BusinessConnectionNetwork() }.bind(IBusinessConnectionNetwork::class)

    single {
        BusinessTypeRepository().clearOnTenantSwitch { clear() }
    }.bind(IBusinessTypeRepository::class)
    single { BusinessTypeNetwork() }.bind(IBusinessTypeNetwork::class)
    single {
        CustomerRepository().clearOnTenantSwitch { clear() }
    }.bind(ICustomerRepository::class)
    single { CustomerNetwork() }.bind(ICustomerNetwork::class)

    single {
        BusinessStoreRepository().clearOnTenantSwitch { clear() }
    }.bind(IBusinessStoreRepository::class)
    single { BusinessStoreNetworkHandler() }.bind(IBusinessStoreNetworkHandler::class)

    single {
        EmployeeRepository().clearOnTenantSwitch { clear() }
    }.bind(IEmployeeRepository::class)
    single { EmployeeNetwork() }.bind(IEmployeeNetwork::class)

    single { JobRoleNetwork() }.bind(IJobRoleNetwork::class)

    // These handlers are singletons too, so every caller within the container shares one instance
    // of each.
    single { CustomerHandler() }.bind(ICustomerHandler::class)
    single { EmployeeHandler() }.bind(IEmployeeHandler::class)
    single { BusinessStoreHandler() }.bind(IBusinessStoreHandler::class)
    single { BusinessConnectionHandler() }.bind(IBusinessConnectionHandler::class)
    single { BusinessTypeHandler() }.bind(IBusinessTypeHandler::class)

    // With no bind, VendorNetwork can only be requested by its own class; a request for any
    // interface it may implement finds no definition.
    single { VendorNetwork() }

    single { BusinessAnalyticsNetwork() }.bind(IBusinessAnalyticsNetwork::class)

    // As a single, AttendanceViewModel is shared by every caller for the life of the container, so
    // any state it holds persists from one use to the next.
    single {
        AttendanceViewModel()
    }
    // factory builds a new ShiftViewModel on every get or inject, so unlike AttendanceViewModel,
    // no two callers share an instance or its state.
    factory {
        ShiftViewModel()
    }
    // Like VendorNetwork, AttendanceHandler has no bind and resolves only by its concrete type.
    single { AttendanceHandler() }

}
