<schema>
	<item id="organId" alias="机构" />
	<item id="manageUnitId" alias="管理单元" />
	<item id="roleId" alias="角色" />
	<item id="domain" alias="域" />
</schema>
