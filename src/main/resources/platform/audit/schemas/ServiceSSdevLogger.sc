<schema>
	<item id="id" />
	<item id="userId" />
	<item id="userName" />
	<item id="roleId" />
	<item id="manageUnitId" />
	<item id="domain" />
	<item id="ipaddress" />
	<item id="serviceId" />
	<item id="method" />
	<item id="logTime" />
</schema>
