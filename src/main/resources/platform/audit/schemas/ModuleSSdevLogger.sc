<schema>
	<item id="id" />
	<item id="userId" />
	<item id="userName" />
	<item id="roleId" />
	<item id="manageUnitId" />
	<item id="domain" />
	<item id="ipaddress" />
	<item id="moduleId" />
	<item id="moduleName" />
	<item id="script" />
	<item id="args" />
	<item id="logTime" />
</schema>
