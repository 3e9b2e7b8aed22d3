function getGreeting(name) {
	return {greeting: greet(name)};
}
